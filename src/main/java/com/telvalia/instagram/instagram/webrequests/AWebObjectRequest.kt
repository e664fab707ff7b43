package com.telvalia.instagram.instagram.webrequests

import org.json.JSONObject

/**
 * Base for Instagram web requests. Returns object data.
 */
abstract class AWebObjectRequest {
    /**
     * The get helper below casts its receiver to JSONObject and throws otherwise.
     */
    abstract fun execute(): JSONObject?
    fun Any.get(index: String): Any = (this as JSONObject)[index]
}
