/*
 * Holds the request settings for the Instagram private API: key, key version, base URL and a
 * User-Agent built from the running device's Build values, each with a fixed fallback.
 */
package com.telvalia.instagram.instagram

import android.os.Build
import com.telvalia.instagram.instagram.helpers.InstaUrlHelper

class PrivateApiConstants {
    companion object{
        val API_KEY = "YOUR_API_KEY"
        val API_KEY_VERSION = "4"
        val API_URL = InstaUrlHelper.API_URL
        /**
         * Build fields can be null on some devices; the literal is used then.
         */
        val DEVICE_MANUFACTURER = if (Build.MANUFACTURER != null) Build.MANUFACTURER else "samsung"
        val DEVICE_MODEL = if (Build.MODEL != null) Build.MODEL else "SM-G935F"
        val DEVICE_ANDROID_VERSION = Build.VERSION.SDK_INT.toString();
        val DEVICE_ANDROID_RELEASE = if (Build.VERSION.RELEASE != null) Build.VERSION.RELEASE else "6.0.1"
        /**
         * Placeholders are filled in order: SDK level, release, manufacturer, model; screen size,
         * locale and board stay fixed.
         */
        val USER_AGENT = "Instagram 22.0.0.15.68 Android (%s/%s; 640dpi; 1440x2560; %s; %s; hero2lte; samsungexynos8890; en_US)".format(DEVICE_ANDROID_VERSION, DEVICE_ANDROID_RELEASE, DEVICE_MANUFACTURER, DEVICE_MODEL)
    }
}
