@file:JvmName("FollowActionWorkerKt")

package com.telvalia.instagram.workers

import org.json.JSONObject

/**
 * Indexes any value as a JSONObject. Throws ClassCastException if it is not one.
 */
private operator fun Any.get(string: String): Any {
    return (this as JSONObject).get(string)
}
