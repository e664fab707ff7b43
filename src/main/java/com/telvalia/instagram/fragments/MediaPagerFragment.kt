package com.telvalia.instagram.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.telvalia.instagram.R
import com.telvalia.instagram.adapters.MediaDetailViewPagerAdapter
import com.telvalia.instagram.helpers.JsonHelper
import org.json.JSONArray

/**
 * Pages through the media of the "list" argument (a JSON array as text), starting at "position".
 */
class MediaPagerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media_pager, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val list = JsonHelper.jsonArrayToList(JSONArray(requireArguments().getString("list")))
        val pager = requireView().findViewById<ViewPager>(R.id.mediaViewPager)
        pager.adapter = MediaDetailViewPagerAdapter(list, childFragmentManager)
        pager.currentItem = requireArguments().getInt("position")
    }
}
