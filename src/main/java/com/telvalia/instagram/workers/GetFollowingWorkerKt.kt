@file:JvmName("GetFollowingWorkerKt")

package com.telvalia.instagram.workers

import org.json.JSONObject

/**
 * Private, so visible only in this file. Throws if the receiver is not a JSONObject.
 */
private operator fun Any.get(key: String): Any {
    return (this as JSONObject).get(key)
}
