@file:JvmName("ChartsHelperKt")

package com.telvalia.instagram.helpers

import org.json.JSONObject

/**
 * Throws ClassCastException for a non-JSONObject receiver and JSONException when the key is
 * absent.
 */
internal fun Any.get(str: String): Any = (this as JSONObject).get(str)
