/*
 * Connects to Google Play Billing, reads past subscription purchases and current subscription
 * offers, and handles new purchases. Results are shared through the companion flags, which other
 * code reads to know whether the user is subscribed and whether offers can be bought. init must
 * run first because every other method uses billingClient. A successful setup loads history and
 * products. buySubscription launches the purchase screen only once products are loaded. The
 * billing client then calls onPurchasesUpdated, which records the purchase, reports it and
 * restarts the main activity.
 */
package com.telvalia.instagram.helpers

import android.content.Context
import android.os.Handler
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.PurchaseEvent
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.fragments.SubscriptionFragment
import com.telvalia.instagram.getId

class InAppHelper : PurchasesUpdatedListener {

    /**
     * Assigned only in init, so calling loadProducts or buySubscription before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Each OK product query appends to this list, so the reconnect path, which repeats
     * loadProducts, adds duplicate entries, while skuDetailsMap simply overwrites by sku.
     */
    val skuDetailsList = ArrayList<SkuDetails>()
    val skuDetailsMap = HashMap<String, SkuDetails>()

    /**
     * Process-wide state: instance is the shared helper, and the flags are read outside this
     * class.
     */
    companion object {
        // This class only ever sets it to true, from history or from a new purchase.
        var isSubscribed = false
        val instance = InAppHelper()
        var isConnected = false
        var isSubProductReady = false
    }

    fun init(context: Context) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Reconnect after a short delay
                Handler().postDelayed({
                    isConnected = false
                    // Here this is the anonymous listener, so a reconnect reuses the same
                    // callbacks and a successful reconnect reloads history and products again.
                    billingClient.startConnection(this)
                }, 1000)
            }

            override fun onBillingSetupFinished(responseCode: Int) {
                // Any other response code leaves isConnected false and nothing is loaded or
                // retried from here.
                if (responseCode == BillingResponse.OK) {
                    isConnected = true
                    loadHistory()
                    loadProducts()
                }
            }
        })
    }

    /**
     * Any history record whose sku is in the accepted set marks the user subscribed. Every match
     * is saved under the same subscription key, so with several matches the last one processed is
     * the one saved.
     */
    private fun loadHistory() {
        billingClient.queryPurchaseHistoryAsync(
            SkuType.SUBS
        ) { billingResult, purchaseHistoryRecordList ->
            if (billingResult == BillingResponse.OK && purchaseHistoryRecordList != null) {
                for (purchase in purchaseHistoryRecordList) {
                    Log.i("Purchases", purchase.originalJson)
                    // The accepted set includes sub_3_months, which loadProducts never requests,
                    // so an earlier purchase of it still counts as subscribed.
                    if (arrayOf(
                            "sub_1_month",
                            "sub_3_months",
                            "sub_6_months",
                            "sub_12_months",
                            "sub_1_week"
                        ).contains(purchase.sku)
                    ) {
                        LastUpdatedData.saveJsonData(
                            "subscription",
                            purchase.originalJson,
                            AppHelper.appContext
                        )
                        isSubscribed = true
                    }
                }
            }
        }
    }

    fun loadProducts() {
        // If the client is not ready, this only logs, and isSubProductReady stays false.
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder().setSkusList(
                listOf(
                    "sub_1_month",
                    "sub_6_months",
                    "sub_12_months",
                    "sub_1_week"
                )
            ).setType(SkuType.SUBS).build()
            billingClient.querySkuDetailsAsync(params) { responseCode, _skuDetailsList ->
                if (responseCode == BillingResponse.OK) {
                    for (skuDetails in _skuDetailsList) {
                        skuDetailsList.add(skuDetails)
                        skuDetailsMap[skuDetails.sku] = skuDetails
                    }
                    println("querySkuDetailsAsync, responseCode: $responseCode")
                    println("skuDetailsList : $_skuDetailsList")
                    // Set on any OK response, even if the returned list is empty.
                    isSubProductReady = true
                } else {
                    println("Can't querySkuDetailsAsync, responseCode: $responseCode")
                }
            }
        } else {
            println("Billing Client not ready")
        }
    }

    /**
     * If products are not ready yet, the first call only starts a product query and returns
     * without showing the purchase screen, so the caller must call again. id must be a key of
     * skuDetailsMap. userInfo must be non-null, or the !! throws.
     */
    fun buySubscription(id: String) {
        if (!isSubProductReady) {
            loadProducts()
            return
        }
        val billingFlowParams =
            BillingFlowParams.newBuilder().setAccountId(getId(UserHelper.userInfo!!))
                .setSkuDetails(skuDetailsMap[id]).build()
        billingClient.launchBillingFlow(MainActivity.self, billingFlowParams)
    }

    /**
     * Runs once per billing flow result. A null purchases list, as after a cancel or error, does
     * nothing. Otherwise each purchase is sent to analytics with the response code, marked and
     * saved if its sku is accepted, and posted as JSON to the update-subscription URL with userId
     * as a parameter. After that the subscription dialog is closed and the activity restarted.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        Log.i("PurchaseUpdated", responseCode.toString())
        if (purchases != null) {
            for (purchase in purchases) {
                FirebaseHelper.logEvent(
                    MainActivity.self!!, "subscription_and", mapOf(
                        "product" to purchase.sku,
                        "username" to (UserHelper.userInfo!!["username"]).toString(),
                        "result" to responseCode.toString()
                    )
                )
                // putSuccess is true only when responseCode equals BillingResponse.OK.
                Answers.getInstance().logPurchase(
                    PurchaseEvent()
                        .putCustomAttribute("response_code", responseCode.toString())
                        .putItemId(purchase.sku)
                        .putSuccess(responseCode == BillingResponse.OK)
                )
                Log.i("PurchaseUpdated", purchase.originalJson)
                if (arrayOf(
                        "sub_1_month",
                        "sub_3_months",
                        "sub_6_months",
                        "sub_12_months",
                        "sub_1_week"
                    ).contains(purchase.sku)
                ) {
                    LastUpdatedData.saveJsonData(
                        "subscription",
                        purchase.originalJson,
                        AppHelper.appContext
                    )
                    isSubscribed = true
                }
                (UrlHelper.UPDATE_SUBSCRIPTION_URL).httpPost(
                    listOf(
                        "userId" to getId(
                            UserHelper.userInfo!!
                        )
                    )
                ).jsonBody(purchase.originalJson)
                    .responseObject(Deserializer()) { result ->
                        when (result) {
                            is Result.Failure -> {
                                val ex = result.getException()
                            }
                            is Result.Success -> {
                                // The server reply's status boolean is only logged and does not
                                // affect the flags.
                                val data = result.get()
                                Log.i("Update Purchase", data.getBoolean("status").toString())
                            }
                        }
                    }
                // Any exception from the fragment lookup, cast, dismiss or restart is swallowed,
                // so the loop goes on to the next purchase.
                try {
                    if (MainActivity.self?.supportFragmentManager?.findFragmentByTag("subscription") != null) {
                        (MainActivity.self?.supportFragmentManager?.findFragmentByTag("subscription") as SubscriptionFragment).dismiss()
                    }
                    // This runs once for each purchase in the list.
                    MainActivity.self?.restart()
                } catch (ex: Exception) {
                }
            }
        }
    }
}
