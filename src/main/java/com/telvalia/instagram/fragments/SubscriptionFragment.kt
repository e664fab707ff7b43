/*
 * Shows a full-screen subscription dialog with a three-page onboarding pager built from string
 * resources and up to four purchase buttons. Their labels and visibility come from Firebase Remote
 * Config JSON. The view is inflated in onCreateView, and all wiring happens later in
 * onActivityCreated, which reads the synthetic view references. Each button click hands a fixed
 * product id to InAppHelper. The host must implement OnListFragmentInteractionListener, or
 * attaching fails.
 */
package com.telvalia.instagram.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.telvalia.instagram.R
import com.telvalia.instagram.adapters.OnboardingViewPagerAdapter
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.UrlHelper

import java.util.Locale

import kotlinx.android.synthetic.main.fragment_subscription.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundle keys read in onCreate. newInstance sets no arguments, so when the fragment is built that
 * way, both params stay null.
 */
private const val ARG_PARAM1 = "param1"

private const val ARG_PARAM2 = "param2"

class SubscriptionFragment : DialogFragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it sits in onCreate
        // rather than in a later callback.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_subscription, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Enforces the host contract at attach time: any context that lacks the interface gets a
        // RuntimeException straight away, before any view exists.
        if( context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is attached during onActivityCreated, so context is non-null here.
        FirebaseHelper.logEvent(context!!, "fragment_inapp")
        val pages = arrayListOf<JSONObject>()
        // Each page is a JSON object with title, content and icon, where icon holds the drawable
        // resource id as a string. Indices 0 to 2 require the subscription_onboard array to have
        // at least three entries.
        pages.add(JSONObject("{\"title\":\"${resources.getString(R.string.title_app_pro_short)}\",\"content\":\"${resources.getStringArray(R.array.subscription_onboard)[0]}\",\"icon\":\"${R.drawable.ic_android_png}\"}"))
        pages.add(JSONObject("{\"title\":\"${resources.getString(R.string.title_app_pro_short)}\",\"content\":\"${resources.getStringArray(R.array.subscription_onboard)[1]}\",\"icon\":\"${R.drawable.ic_android_png}\"}"))
        pages.add(JSONObject("{\"title\":\"${resources.getString(R.string.title_app_pro_short)}\",\"content\":\"${resources.getStringArray(R.array.subscription_onboard)[2]}\",\"icon\":\"${R.drawable.ic_android_png}\"}"))
        val adapter = OnboardingViewPagerAdapter(pages, childFragmentManager)
        subscriptionViewPager.adapter = adapter
        subscriptionViewPager.currentItem = 0
        // Links the tab indicator to the pager only after the adapter is set, so the tabs match
        // the three pages.
        onboardingTablayout.setupWithViewPager(subscriptionViewPager)
        // The expected shape is an object per product id, each with "labels" and "price" maps
        // keyed by language. A missing product, map or "en" fallback makes these lookups throw
        // JSONException.
        val rawPrices = JSONObject(FirebaseRemoteConfig.getInstance().getString("subscription_prices"))
        // Gives the language code only, for example "de", with no region, so the lookups match on
        // bare language keys.
        val locale = Locale.getDefault().language
        // Label and price fall back to "en" independently. For example, with locale "de", labels
        // {"en":"1 Month","de":"1 Monat"} and price {"en":"$4.99"}, the button reads "1 Monat
        // $4.99".
        val pricePro1Month = if (rawPrices.getJSONObject("sub_1_month").getJSONObject("labels").has(locale))
            rawPrices.getJSONObject("sub_1_month").getJSONObject("labels").getString(locale)
        else rawPrices.getJSONObject("sub_1_month").getJSONObject("labels").getString("en")
        val priceFinal1Month = if (rawPrices.getJSONObject("sub_1_month").getJSONObject("price").has(locale))
            "${pricePro1Month} ${rawPrices.getJSONObject("sub_1_month").getJSONObject("price").getString(locale)}"
        else "${pricePro1Month} ${rawPrices.getJSONObject("sub_1_month").getJSONObject("price").getString("en")}"
        subscibeButton.text = priceFinal1Month
        val pricePro6Months = if (rawPrices.getJSONObject("sub_6_months").getJSONObject("labels").has(locale))
            rawPrices.getJSONObject("sub_6_months").getJSONObject("labels").getString(locale)
        else rawPrices.getJSONObject("sub_6_months").getJSONObject("labels").getString("en")
        val priceFinal6Months = if (rawPrices.getJSONObject("sub_6_months").getJSONObject("price").has(locale))
            "${pricePro6Months} ${rawPrices.getJSONObject("sub_6_months").getJSONObject("price").getString(locale)}"
        else "${pricePro6Months} ${rawPrices.getJSONObject("sub_6_months").getJSONObject("price").getString("en")}"
        subscibeButton2.text = priceFinal6Months
        val pricePro12Months = if (rawPrices.getJSONObject("sub_12_months").getJSONObject("labels").has(locale))
            rawPrices.getJSONObject("sub_12_months").getJSONObject("labels").getString(locale)
        else rawPrices.getJSONObject("sub_12_months").getJSONObject("labels").getString("en")
        val priceFinal12Months = if (rawPrices.getJSONObject("sub_12_months").getJSONObject("price").has(locale))
            "${pricePro12Months} ${rawPrices.getJSONObject("sub_12_months").getJSONObject("price").getString(locale)}"
        else "${pricePro12Months} ${rawPrices.getJSONObject("sub_12_months").getJSONObject("price").getString("en")}"
        subscibeButton3.text = priceFinal12Months
        val pricePro1Week = if (rawPrices.getJSONObject("sub_1_week").getJSONObject("labels").has(locale))
            rawPrices.getJSONObject("sub_1_week").getJSONObject("labels").getString(locale)
        else rawPrices.getJSONObject("sub_1_week").getJSONObject("labels").getString("en")
        val priceFinal1Week = if (rawPrices.getJSONObject("sub_1_week").getJSONObject("price").has(locale))
            "${pricePro1Week} ${rawPrices.getJSONObject("sub_1_week").getJSONObject("price").getString(locale)}"
        else "${pricePro1Week} ${rawPrices.getJSONObject("sub_1_week").getJSONObject("price").getString("en")}"
        subscibeButton4.text = priceFinal1Week
        // This loop only ever makes buttons visible and never hides one. A product left out of the
        // array keeps whatever visibility the layout gives it, and unknown ids or duplicates have
        // no effect.
        val jsonObjects= JSONArray(FirebaseRemoteConfig.getInstance().getString("active_subscriptions"))
        val l = jsonObjects.length()
        for (i in 0 until l) {
            // Elements come back as Any, so a branch matches only when the element is a String
            // equal to the product id.
            when (jsonObjects[i]) {
                "sub_1_month" -> {subscibeButton.visibility=View.VISIBLE}
                "sub_6_months" -> {subscibeButton2.visibility=View.VISIBLE}
                "sub_12_months" -> {subscibeButton3.visibility=View.VISIBLE}
                "sub_1_week" -> {subscibeButton4.visibility=View.VISIBLE}
            }
        }
        // Each button buys the same product id whose Remote Config entry supplied its label, so
        // the two must stay in step.
        subscibeButton.setOnClickListener {
            InAppHelper.instance.buySubscription("sub_1_month")
        }
        subscibeButton2.setOnClickListener {
            InAppHelper.instance.buySubscription("sub_6_months")
        }
        subscibeButton3.setOnClickListener {
            InAppHelper.instance.buySubscription("sub_12_months")
        }
        subscibeButton4.setOnClickListener {
            InAppHelper.instance.buySubscription("sub_1_week")
        }
        subPrivacyPolicy.setOnClickListener{
            // Opens the URL through any app that handles ACTION_VIEW. startActivity throws
            // ActivityNotFoundException if no app can handle it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.PRIVACY_POLICY_URL))
            startActivity(intent)
        }
        subTermsOfUse.setOnClickListener{
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlHelper.TERMS_OF_USE_URL))
            startActivity(intent)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference so the fragment does not keep the detached host.
        listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(): SubscriptionFragment =
            SubscriptionFragment()
    }
}
