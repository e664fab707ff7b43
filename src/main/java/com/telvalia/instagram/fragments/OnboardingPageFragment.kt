package com.telvalia.instagram.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telvalia.instagram.R
import org.json.JSONObject

private const val PAGE_PARAM = "page"

/**
 * One onboarding page: its JSON carries "title", "content" and "icon", a drawable id written as
 * text.
 */
class OnboardingPageFragment : Fragment() {
    private lateinit var page: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = JSONObject(requireArguments().getString(PAGE_PARAM)!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_page, container, false)
        view.findViewById<TextView>(R.id.onboardingTitle).text = page.getString("title")
        view.findViewById<TextView>(R.id.onboardingContent).text = page.getString("content")
        view.findViewById<ImageView>(R.id.onboardingIcon).setImageResource(page.getString("icon").toInt())
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(page: String) =
            OnboardingPageFragment().apply {
                arguments = Bundle().apply {
                    putString(PAGE_PARAM, page)
                }
            }
    }
}
