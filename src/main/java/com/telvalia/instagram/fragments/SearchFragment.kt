/*
 * Searches people as the user types into an AutoCompleteTextView and opens the profile of the one
 * picked. Each non-empty text change starts a background request to INSTA_SEARCH_URL with the text
 * as "query". The JSON reply is parsed into user objects, which replace the contents of a list
 * shared with SearchListAdapter. That list is changed only on the main thread. Picking an entry
 * passes its username to the profile page.
 */
package com.telvalia.instagram.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import androidx.fragment.app.Fragment
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.adapters.SearchListAdapter
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic
import org.json.JSONObject
import org.jsoup.Jsoup

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SearchFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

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
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    /**
     * Each change of the text asks the search off the main thread; the people found fill the
     * drop-down, and the chosen one's profile opens.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val people = ArrayList<JSONObject>()
        val adapter = SearchListAdapter(requireContext(), R.layout.search_list_item, people)
        val searchText = requireView().findViewById<AutoCompleteTextView>(R.id.searchText)
        searchText.setAdapter(adapter)
        searchText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field starts no request, so the earlier results stay in the
                // drop-down.
                if (!s.isNullOrEmpty()) search(s.toString(), people, adapter)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // position indexes the shared people list, and the username is used both as the argument
        // and as the page title.
        searchText.setOnItemClickListener { _, _, position, _ ->
            val bundle = Bundle()
            bundle.putString("username", people[position].getString("username"))
            MainActivity.gotoPage(R.id.action_searchFragment_to_profileFragment, bundle, people[position].getString("username"))
        }
    }

    private fun search(query: String, people: ArrayList<JSONObject>, adapter: SearchListAdapter) {
        // The context is taken before launching, so the coroutine never calls requireContext,
        // which throws once the fragment is detached.
        val context = requireContext().applicationContext
        GlobalScope.launch {
            try {
                // The reply is read even on HTTP errors or a non-HTML content type, and times out
                // after ten seconds. A body that is not JSON with a "users" array throws at
                // parsing and ends in the catch.
                val response = Jsoup.connect(UrlHelper.INSTA_SEARCH_URL)
                    .data("query", query)
                    .userAgent(UserHelper.getUserAgentSafe(context))
                    .cookies(UserHelper.getInstaCookiesSafe(context))
                    .timeout(10 * 1000)
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .execute()
                val users = JSONObject(response.body()).getJSONArray("users")
                // Unwraps each entry's "user" object, so {"users":[{"user":{"username":"a"}}]}
                // gives one object {"username":"a"}.
                val found = (0 until users.length()).map { users.getJSONObject(it).getJSONObject("user") }
                // The swap and notify run on the main thread, where the adapter reads the list.
                launch(Dispatchers.Main) {
                    people.clear()
                    people.addAll(found)
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Forwards the uri to the host listener, and does nothing when detached.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnFragmentInteractionListener, or attaching throws.
        if (context is OnFragmentInteractionListener) {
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

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Stores both values in arguments, which onCreate reads back into param1 and param2.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SearchFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
