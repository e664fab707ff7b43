// Stand-in for the Play Billing client 1.x listener interfaces (not served here).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(responseCode: Int, purchasesList: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>)
}
