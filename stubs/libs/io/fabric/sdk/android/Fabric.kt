// Stand-in for Fabric (not served here): "starting" kits only logs their names.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

/** A Fabric kit, such as Crashlytics. */
abstract class Kit

object Fabric {
    @JvmStatic
    fun with(@Suppress("UNUSED_PARAMETER") context: Context, vararg kits: Kit) {
        Log.i("Fabric", "with ${kits.joinToString { it.javaClass.simpleName }}: nothing is reported here")
    }
}
