/*
 * Fills a new DisplayMetrics object with the size and density of the activity's default display
 * and returns it.
 */
package com.telvalia.instagram.helpers

import android.app.Activity
import android.util.DisplayMetrics

class DisplayHelper {
    companion object{
        fun getDisplayMetrics(activity: Activity): DisplayMetrics {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics
        }
    }
}
