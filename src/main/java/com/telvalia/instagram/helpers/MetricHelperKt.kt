@file:JvmName("MetricHelperKt")

package com.telvalia.instagram.helpers

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
private fun Any.get(s: String): Any {
    val t = this
    t as JSONObject
    return t.get(s)
}
