package com.telvalia.instagram.fragments

import org.json.JSONObject

/**
 * The receiver must be a JSONObject, and a missing key throws JSONException.
 */
private operator fun Any.get(s: String): Any {
    return (this as JSONObject)[s]
}
