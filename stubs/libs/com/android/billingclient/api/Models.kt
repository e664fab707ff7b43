// Stand-in for the Play Billing client 1.x value types (not served here).
package com.android.billingclient.api

import org.json.JSONObject

/** A purchase as Play reports it; the sku is the JSON's "productId". */
class Purchase(val originalJson: String, val signature: String) {
    val sku: String = JSONObject(originalJson).optString("productId")
}

/** A product's details; the sku is the JSON's "productId". */
class SkuDetails(originalJson: String) {
    val sku: String = JSONObject(originalJson).optString("productId")
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String?) {
    class Builder internal constructor() {
        private var skus: List<String> = emptyList()
        private var type: String? = null

        fun setSkusList(skus: List<String>) = apply { this.skus = skus.toList() }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val accountId: String?, val skuDetails: SkuDetails?) {
    class Builder internal constructor() {
        private var accountId: String? = null
        private var skuDetails: SkuDetails? = null

        fun setAccountId(accountId: String?) = apply { this.accountId = accountId }

        fun setSkuDetails(skuDetails: SkuDetails?) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(accountId, skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
