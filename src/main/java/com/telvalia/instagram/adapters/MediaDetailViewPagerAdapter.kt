/*
 * Supplies one MediaDetailFragment per media JSON object and passes each object as a string. The
 * page count comes from mediaList at each call, so a replaced list shows once the pager is
 * notified.
 */
package com.telvalia.instagram.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.telvalia.instagram.fragments.MediaDetailFragment
import org.json.JSONObject

class MediaDetailViewPagerAdapter(
    var mediaList: ArrayList<JSONObject>,
    fm: FragmentManager?
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return MediaDetailFragment.newInstance(mediaList[position].toString())
    }

    override fun getCount(): Int {
        return mediaList.size
    }
}
