/*
 * Robolectric tests of the subscription dialog that opens when a signed-in user taps an empty
 * section of the main grid. open() drives the app from the splash screen to MainActivity and
 * returns the dialog fragment tagged "subscription". The tests check the dialog's pages, price
 * labels and links, and that a purchase is stored in InAppHelper.isSubscribed and LastUpdatedData
 * and reaches the StubServer. They also check that labels follow the default locale, which the
 * last test changes and must restore.
 */
package com.telvalia.instagram

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.activities.SplashActivity
import com.telvalia.instagram.fragments.OnboardingPageFragment
import com.telvalia.instagram.fragments.SubscriptionFragment
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.util.Locale

class SubscriptionTest : AppTest() {
    /** Starts the app, signs in and taps a main-grid section that holds no data yet. */
    private fun open(): Pair<MainActivity, SubscriptionFragment> {
        start(SplashActivity::class.java)
        val main = next(signIn(), MainActivity::class.java)
        // The first child of the grid is the section tapped here; idle() then runs the queued
        // main-looper work so the fragment exists before it is looked up, and the cast throws if
        // no fragment has that tag.
        main.findViewById<GridLayout>(R.id.gridLayout).getChildAt(0).performClick()
        idle()
        return main to main.supportFragmentManager.findFragmentByTag("subscription") as SubscriptionFragment
    }

    /**
     * requireView() throws if the fragment's view has not been created, so this is only for a
     * dialog that is already shown.
     */
    private fun SubscriptionFragment.button(id: Int) = requireView().findViewById<Button>(id)

    @Test
    fun emptySectionOpensDialogWithPagesPricesUnpaidBuyAndLinks() {
        val (main, dialog) = open()
        assertTrue(dialog.dialog!!.isShowing)
        val pager = dialog.requireView().findViewById<ViewPager>(R.id.subscriptionViewPager)
        // The pager holds three onboarding pages, and the first is titled "Analyzer Pro".
        assertEquals(3, pager.adapter!!.count)
        val first = pager.adapter!!.instantiateItem(pager, 0) as OnboardingPageFragment
        assertEquals("Analyzer Pro", first.requireView().findViewById<TextView>(R.id.onboardingTitle).text.toString())
        assertEquals("1 Month 4.99 USD", dialog.button(R.id.subscibeButton).text.toString())
        assertEquals("6 Months 19.99 USD", dialog.button(R.id.subscibeButton2).text.toString())
        assertEquals("12 Months 29.99 USD", dialog.button(R.id.subscibeButton3).text.toString())
        for (id in listOf(R.id.subscibeButton, R.id.subscibeButton2, R.id.subscibeButton3))
            assertEquals(View.VISIBLE, dialog.button(id).visibility)
        // Only three plans get a button; the fourth button stays hidden.
        assertEquals(View.GONE, dialog.button(R.id.subscibeButton4).visibility)

        // The stub BillingClient's launchBillingFlow returns BILLING_UNAVAILABLE and never calls
        // the purchases listener, so a tap leaves the user unsubscribed, stores nothing and keeps
        // the dialog open.
        dialog.button(R.id.subscibeButton).performClick()
        idle()
        assertFalse(InAppHelper.isSubscribed)
        assertNull(LastUpdatedData.getJsonData("subscription", context))
        assertTrue(dialog.dialog!!.isShowing)

        for ((id, url) in listOf(R.id.subPrivacyPolicy to UrlHelper.PRIVACY_POLICY_URL, R.id.subTermsOfUse to UrlHelper.TERMS_OF_USE_URL)) {
            dialog.requireView().findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent from its own click.
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun purchaseIsSavedSentToBackendAndRestartsMain() {
        val (main, _) = open()
        // The purchase is handed straight to InAppHelper's listener because the stub billing
        // client never reports one; the stub Purchase reads its sku from "productId".
        InAppHelper.instance.onPurchasesUpdated(BillingClient.BillingResponse.OK,
            listOf(Purchase("{\"productId\":\"sub_1_month\",\"orderId\":\"GPA.1\"}", "sig")))
        idle()
        assertTrue(InAppHelper.isSubscribed)
        assertEquals("sub_1_month", LastUpdatedData.getJsonData("subscription", context)!!.getJSONObject("data").getString("productId"))
        assertNull(main.supportFragmentManager.findFragmentByTag("subscription"))
        assertEquals(MainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // The order is sent to the server off the main thread, so waitFor polls until it arrives;
        // single() also fails if the order was sent twice.
        val id = StubServer.state.idOf("demo_user")
        waitFor { StubServer.state.transactions(id).isNotEmpty() }
        assertEquals("GPA.1", StubServer.state.transactions(id).single().getString("orderId"))
    }

    @Test
    fun labelsFollowTheLocaleAndFallBackToEnglish() {
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMAN)
            val (_, dialog) = open()
            // The German text exists for the 1-month plan, but the 12-month label falls back to
            // English.
            assertEquals("1 Monat 4.99 USD", dialog.button(R.id.subscibeButton).text.toString())
            assertEquals("12 Months 29.99 USD", dialog.button(R.id.subscibeButton3).text.toString())
        } finally {
            // Restoring the default locale in finally keeps the German locale from leaking into
            // later tests, even when an assertion fails.
            Locale.setDefault(saved)
        }
    }
}
