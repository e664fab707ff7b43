package com.telvalia.instagram.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.adapters.PersonRecyclerViewAdapter
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.JsonHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.SubscriberHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored list of people under the "data-name" argument. Premium lists are blurred for
 * non-subscribers, and rewarded ones let the first row be opened.
 */
class GeneralListFragment : Fragment(), OnListFragmentInteractionListener {
    private var dataName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dataName = it.getString("data-name")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_general_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FirebaseHelper.logEvent(requireContext(), "fragment_general_list")
        val data = LastUpdatedData.getJsonData(dataName!!, requireContext())?.getJSONArray("data") ?: JSONArray()
        with(requireView().findViewById<RecyclerView>(R.id.personList)) {
            layoutManager = LinearLayoutManager(context)
            adapter = PersonRecyclerViewAdapter(
                JsonHelper.jsonArrayToList(data),
                this@GeneralListFragment,
                blurred = !InAppHelper.isSubscribed && SubscriberHelper.premiumFields.contains(dataName),
                openWithAds = SubscriberHelper.rewardedFields.contains(dataName)
            )
        }
    }

    override fun onListFragmentInteraction(item: JSONObject) {
        val bundle = Bundle()
        bundle.putString("username", item.getString("username"))
        MainActivity.gotoPage(R.id.action_generalListFragment_to_profileFragment, bundle, item.getString("username"))
    }
}
