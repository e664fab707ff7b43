// Stand-in for Firebase Remote Config (not served here): values come only from the defaults
// XML given to setDefaults; a fetch finds no server, fails, and leaves the defaults in force.
package com.google.firebase.remoteconfig

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

class FirebaseRemoteConfig private constructor() {

    private var settings: FirebaseRemoteConfigSettings? = null
    private val values = HashMap<String, String>()

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
        Log.i(TAG, "settings: $settings")
    }

    /** Replaces the defaults with the entries of a <defaultsMap> XML resource. */
    fun setDefaults(xmlResId: Int) {
        val parsed = HashMap<String, String>()
        val parser = applicationContext().resources.getXml(xmlResId)
        try {
            var key: String? = null
            var value: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "entry" -> { key = null; value = null }
                        "key" -> key = parser.nextText().trim()
                        "value" -> value = parser.nextText()
                    }
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "entry") {
                    key?.let { parsed[it] = value ?: "" }
                }
            }
        } finally {
            parser.close()
        }
        values.clear()
        values.putAll(parsed)
        Log.i(TAG, "defaults: ${values.keys.sorted()}")
    }

    /** The value for the key, or "" when there is none. */
    fun getString(key: String): String = values[key] ?: ""

    /** There is no Remote Config server here: the task fails and the defaults stay in force. */
    fun fetchAndActivate(): Task<Boolean> {
        Log.i(TAG, "fetch: no Remote Config server here, keeping the defaults")
        return Task(null, IOException("No Remote Config server is reachable"))
    }

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        /** The running application, found through ActivityThread (as under Robolectric). */
        private fun applicationContext(): Context {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null)
            return application as Context? ?: throw IllegalStateException("No application is running")
        }
    }
}
