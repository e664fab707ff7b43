/*
 * Logs a Firebase Analytics event after copying the optional string parameters into a Bundle; when
 * params is null, an empty Bundle is sent.
 */
package com.telvalia.instagram.helpers

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseHelper {
    companion object{
        fun logEvent(context: Context, event:String, params:Map<String,String>? = null) {
            val bundle = Bundle()
            params?.forEach {
                bundle.putString(it.key, it.value)
            }
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle)
        }
    }
}
