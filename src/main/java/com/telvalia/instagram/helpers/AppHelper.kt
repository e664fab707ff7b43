/*
 * Holds one process-wide Context; reading it before assignment throws.
 */
package com.telvalia.instagram.helpers

import android.content.Context

class AppHelper {
    companion object {
        lateinit var appContext: Context
    }
}
