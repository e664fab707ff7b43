/*
 * Declares the contract for web requests that yield a JSONArray, plus a get operator that lets
 * subclasses chain JSONObject lookups by key.
 */
package com.telvalia.instagram.instagram.webrequests

import org.json.JSONArray
import org.json.JSONObject

/**
 * Base for Instagram web requests. Returns array data.
 */
abstract class AWebArrayRequest {
    abstract fun execute(
        isGlobal: Boolean = false,
        isAll: Boolean = false,
        _after: String = ""
    ): JSONArray?

    abstract var dataName: String

    operator fun Any.get(index: String): Any = (this as JSONObject)[index]
}
