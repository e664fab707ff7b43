@file:JvmName("MediaRecyclerViewAdapterKt")

package com.telvalia.instagram.adapters

import org.json.JSONObject

// Lets nested JSON values be read with index syntax, e.g. node["a"]["b"].
internal operator fun Any.get(s: String): Any {
    // Throws ClassCastException for a non-JSONObject receiver, JSONException for a missing key.
    return (this as JSONObject).get(s)
}
