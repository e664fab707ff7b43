// Stand-in for the Play Billing client 1.x (not served here): the billing service is never
// available, so nothing can be bought and there is no purchase history. Nothing in it can make
// a purchase happen; the PurchasesUpdatedListener given to the builder is never called.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class BillingClient private constructor() {

    object BillingResponse {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        /** Accepted and never called: no purchase is ever made here. */
        fun setListener(@Suppress("UNUSED_PARAMETER") listener: PurchasesUpdatedListener) = this

        fun build() = BillingClient()
    }

    /** Always false: setup never succeeds. */
    val isReady: Boolean get() = false

    /** Setup ends with the billing service unavailable; the service is never "disconnected". */
    fun startConnection(listener: BillingClientStateListener) {
        Log.i(TAG, "startConnection: billing unavailable")
        onMain { listener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE) }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        Log.i(TAG, "queryPurchaseHistoryAsync $skuType: billing unavailable")
        onMain { listener.onPurchaseHistoryResponse(BillingResponse.BILLING_UNAVAILABLE, null) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        Log.i(TAG, "querySkuDetailsAsync ${params.skuType} ${params.skusList}: billing unavailable")
        onMain { listener.onSkuDetailsResponse(BillingResponse.BILLING_UNAVAILABLE, emptyList()) }
    }

    fun launchBillingFlow(@Suppress("UNUSED_PARAMETER") activity: Activity?, params: BillingFlowParams): Int {
        Log.i(TAG, "launchBillingFlow ${params.skuDetails?.sku}: billing unavailable")
        return BillingResponse.BILLING_UNAVAILABLE
    }

    companion object {
        private const val TAG = "BillingClient"

        @JvmStatic
        fun newBuilder(@Suppress("UNUSED_PARAMETER") context: Context) = Builder()

        private fun onMain(action: Runnable) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}
