// Stand-in for Google Mobile Ads (not served here): nothing is initialized or loaded, ever;
// calls only go to the log.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

private const val TAG = "MobileAds"

object MobileAds {
    @JvmStatic
    fun initialize(@Suppress("UNUSED_PARAMETER") context: Context, appId: String) {
        Log.i(TAG, "initialize $appId: no ads are served here")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        /** The code a failed load reports: no ad to fill the request. */
        const val ERROR_CODE_NO_FILL = 3
    }
}

class InterstitialAd(@Suppress("UNUSED_PARAMETER") context: Context) {
    var adUnitId: String? = null

    /** Always false: no ad is ever loaded. */
    val isLoaded: Boolean get() = false

    fun loadAd(@Suppress("UNUSED_PARAMETER") request: AdRequest) {
        Log.i(TAG, "interstitial $adUnitId: no fill")
    }

    fun show() {
        Log.i(TAG, "interstitial $adUnitId: nothing loaded to show")
    }
}
