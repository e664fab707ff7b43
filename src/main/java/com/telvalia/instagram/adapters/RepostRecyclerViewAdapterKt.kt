@file:JvmName("RepostRecyclerViewAdapterKt")

package com.telvalia.instagram.adapters

import org.json.JSONObject

/**
 * A receiver that is not a JSONObject throws ClassCastException, and a missing key throws
 * JSONException.
 */
internal fun Any.get(key: String): Any {
    return (this as JSONObject).get(key)
}
