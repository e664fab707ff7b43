package com.telvalia.instagram.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.adapters.MediaRecyclerViewAdapter
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.JsonHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored media under the "data-name" argument, three to a row; a tap opens its detail page.
 */
class MediaListFragment : Fragment(), OnListFragmentInteractionListener {
    private var title: String? = null
    private var dataName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title")
            dataName = it.getString("data-name")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FirebaseHelper.logEvent(requireContext(), "fragment_media_list")
        val data = LastUpdatedData.getJsonData(dataName!!, requireContext())?.getJSONArray("data") ?: JSONArray()
        with(requireView().findViewById<RecyclerView>(R.id.mediaList)) {
            layoutManager = GridLayoutManager(context, 3)
            adapter = MediaRecyclerViewAdapter(JsonHelper.jsonArrayToList(data), this@MediaListFragment)
        }
    }

    override fun onListFragmentInteraction(item: JSONObject) {
        val bundle = Bundle()
        bundle.putString("media-detail", item.toString())
        MainActivity.gotoPage(R.id.action_mediaListFragment_to_mediaDetailFragment, bundle, title)
    }
}
