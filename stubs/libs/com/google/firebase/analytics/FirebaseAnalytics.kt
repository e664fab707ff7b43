// Stand-in for Firebase Analytics (not served here): events only go to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /**
     * Only logs the event, unlike Firebase, which records it for upload.
     */
    fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        val text = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "event $name {$text}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): FirebaseAnalytics = instance
    }
}
