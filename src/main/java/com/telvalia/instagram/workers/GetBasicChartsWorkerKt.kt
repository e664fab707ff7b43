@file:JvmName("GetBasicChartsWorkerKt")

package com.telvalia.instagram.workers

import org.json.JSONObject

// Lets an untyped JSON value be indexed like a JSONObject.
internal operator fun Any.get(key: String): Any {
    // Throws ClassCastException for a non-JSONObject receiver, JSONException for a missing key.
    return (this as JSONObject).get(key)
}
