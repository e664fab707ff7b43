// Stand-in for Google Mobile Ads rewarded ads (not served here): every load fails with
// "no fill" (reported on the main thread), so no ad is shown and no reward is earned.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdRequest

private const val TAG = "MobileAds"

interface RewardItem {
    val type: String
    val amount: Int
}

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(reward: RewardItem)

    open fun onRewardedAdClosed() {}
}

class RewardedAd(@Suppress("UNUSED_PARAMETER") context: Context, private val adUnitId: String) {

    /** Always false: no ad is ever loaded. */
    val isLoaded: Boolean get() = false

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        Log.i(TAG, "rewarded $adUnitId: no fill")
        val code = AdRequest.ERROR_CODE_NO_FILL
        Handler(Looper.getMainLooper()).post { callback.onRewardedAdFailedToLoad(code) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun show(activity: Activity, callback: RewardedAdCallback) {
        Log.i(TAG, "rewarded $adUnitId: nothing loaded to show")
    }
}
