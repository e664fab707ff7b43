/*
 * Creates one OnboardingPageFragment per JSON page and passes it the object as a string. The page
 * count follows pageList, and the state-saving base class may destroy off-screen page fragments.
 */
package com.telvalia.instagram.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.telvalia.instagram.fragments.OnboardingPageFragment
import org.json.JSONObject

class OnboardingViewPagerAdapter(var pageList: ArrayList<JSONObject>, fm: FragmentManager?) :
    FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return OnboardingPageFragment.newInstance(pageList[position].toString())
    }

    override fun getCount(): Int = pageList.size
}
