/*
 * Shows the user's saved reposts and lets them add a new one by browsing the site in an embedded
 * WebView. The WebView client records the last post URL it finished loading in repostUrl, and the
 * add button turns that URL into a short code for GetMediaDetail. The list reads the "reposts"
 * data from LastUpdatedData and is refilled through an observer, which is registered in
 * onActivityCreated and removed in onDestroyView. The companion's self points at the most recently
 * constructed instance and is shared by the adapter callback, the observer and the WebView client.
 */
package com.telvalia.instagram.fragments

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.adapters.RepostRecyclerViewAdapter
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.JsonHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.workers.GetMediaDetail
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The fragment is also its own list listener: RepostRecyclerViewAdapter receives self and calls
 * onListFragmentInteraction when a row is chosen.
 */
class RepostFragment : Fragment(), OnListFragmentInteractionListener {
    private var listener: OnListFragmentInteractionListener? = null

    var observer: ((String, Any) -> Unit)? = null

    /**
     * Opens the edit page with the chosen item serialized as a JSON string under "json-data".
     */
    override fun onListFragmentInteraction(item: JSONObject) {
        val args = Bundle()
        args.putString("json-data", item.toString())
        MainActivity.gotoPage(R.id.action_repostFragment_to_repostEditFragment, args, resources.getString(R.string.title_repost_edit))
    }

    /**
     * Holds the last post URL seen by RepostWebClient, and stays empty until one loads.
     */
    var repostUrl: String = ""

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Runs on construction, so self refers to the latest instance even before it is attached.
     */
    init {
        self = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_repost, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FirebaseHelper.logEvent(context!!, "fragment_repost")

        // Asks for write storage permission with request code 1 each time the activity is created
        // for this fragment.
        ActivityCompat.requestPermissions(
            MainActivity.self!!,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            1
        )

        val selectButton = requireView().findViewById<Button>(R.id.selectRepostButton)
        selectButton.setOnClickListener {
            openWebView()
        }

        val addButton = requireView().findViewById<Button>(R.id.addRepostButton)
        addButton.setOnClickListener {
            // Strips the post prefix and every slash, so INSTA_URL followed by "p/Bx9Kd/" gives
            // "Bx9Kd". An empty repostUrl gives an empty code.
            val shortCode = repostUrl.replace(UrlHelper.INSTA_URL + "p/", "").replace("/", "")
            GetMediaDetail.getMediaDetail(shortCode, true)

            closeWebView()
        }

        val closeButton = requireView().findViewById<ImageButton>(R.id.closeWebViewButton)
        closeButton.setOnClickListener {
            closeWebView()
        }

        // The list is set up only when repostMediaList is a RecyclerView.
        if (requireView().findViewById<View>(R.id.repostMediaList) is RecyclerView) {
            with(requireView().findViewById<View>(R.id.repostMediaList) as RecyclerView) {
                layoutManager = LinearLayoutManager(context)
                val json = LastUpdatedData.getJsonData("reposts", context)
                // When no reposts are stored, the list starts empty.
                val jsonList: ArrayList<JSONObject> = if (json != null) {
                    JsonHelper.jsonArrayToList(json.getJSONArray("data"))
                } else ArrayList()
                // Reversed, so the last stored entry shows first.
                jsonList.reverse()

                adapter = RepostRecyclerViewAdapter(jsonList, self)

                // The help text is shown only when there is nothing to list.
                if(jsonList.size == 0) {
                    val textView = requireView().findViewById<TextView>(R.id.helpTextBlankList)
                    textView.visibility = View.VISIBLE
                }
                else {
                    val textView = requireView().findViewById<TextView>(R.id.helpTextBlankList)
                    textView.visibility = View.INVISIBLE
                }

            }
        }

        // The callback is kept so that onDestroyView can unregister the same instance.
        observer = LastUpdatedData.observeJsonData("reposts") { _, _ ->
            if (view?.findViewById<View>(R.id.repostMediaList) == null) return@observeJsonData

            with(requireView().findViewById<View>(R.id.repostMediaList) as RecyclerView) {
                val adpt = adapter as RepostRecyclerViewAdapter
                // The adapter's own list is cleared and refilled, so the adapter instance stays
                // the same and only needs notifying.
                adpt.mValues.clear()

                // Missing stored data makes the callback throw here instead of showing an empty
                // list.
                val data = LastUpdatedData.getJsonData("reposts", self.context!!)?.getJSONArray("data") ?: throw NullPointerException()
                val list = JsonHelper.jsonArrayToList(data)
                list.reverse()

                adpt.mValues.addAll(list)
                // The adapter is notified and the help text is toggled on the UI thread through
                // MainActivity.
                MainActivity.self?.runOnUiThread {
                    adpt.notifyDataSetChanged()

                    if(list.size == 0) {
                        val textView = requireView().findViewById<TextView>(R.id.helpTextBlankList)
                        textView.visibility = View.VISIBLE
                    }
                    else {
                        val textView = requireView().findViewById<TextView>(R.id.helpTextBlankList)
                        textView.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Makes the WebView and close button visible, then loads INSTA_URL with JavaScript on and the
     * recording client attached.
     */
    fun openWebView() {
        val webView = requireView().findViewById<WebView>(R.id.repostWebView)
        webView.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.closeWebViewButton).visibility = View.VISIBLE
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = RepostWebClient()
        webView.loadUrl(UrlHelper.INSTA_URL)
    }

    /**
     * Hides the WebView and its close button but keeps the loaded page and repostUrl.
     */
    private fun closeWebView() {
        val webView = requireView().findViewById<View>(R.id.repostWebView) as WebView?
        webView?.visibility = View.INVISIBLE

        val closeButton = requireView().findViewById<View>(R.id.closeWebViewButton)
        closeButton.visibility = View.INVISIBLE
    }

    override fun onDestroyView() {
        // Unregisters the observer of this view, so LastUpdatedData stops calling into a destroyed
        // view and a recreated view registers only its own.
        if (observer != null) LastUpdatedData.removeObserver("reposts", observer!!)
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the list interface, or attaching fails.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Records each finished page whose URL contains the post path into the companion's self. Other
     * pages leave repostUrl unchanged.
     */
    private class RepostWebClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            Log.d("WebView", "url $url")

            if (url!!.contains(UrlHelper.INSTA_URL + "p/")) {
                self.repostUrl = url
            }

            super.onPageFinished(view, url)
        }
    }


    companion object {

        /**
         * Reading this before any instance is constructed throws, because it is lateinit.
         */
        lateinit var self: RepostFragment

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment RepostFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            RepostFragment().apply {
                // Puts the two values into arguments, which onCreate reads back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
