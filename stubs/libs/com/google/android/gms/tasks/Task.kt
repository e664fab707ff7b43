// Stand-in for Play services Tasks (not served here): a task that is already complete,
// successfully with a result or unsuccessfully with an exception.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {

    val isSuccessful: Boolean get() = exception == null

    /** The result; reading it from a failed task throws, with the failure as the cause. */
    val result: T?
        get() = if (exception == null) value else throw IllegalStateException(exception.message, exception)

    /** Calls the listener on the main thread (posted to the main Looper). */
    @Suppress("UNUSED_PARAMETER")
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
