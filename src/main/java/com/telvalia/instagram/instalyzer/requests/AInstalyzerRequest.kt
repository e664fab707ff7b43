/*
 * Base for Context-driven requests that report success; its get extension casts any receiver to
 * JSONObject so key lookups can be chained.
 */
package com.telvalia.instagram.instalyzer.requests

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

abstract class AInstalyzerRequest {

    @Throws(JSONException::class)
    operator fun Any.get(s : String): Any = (this as JSONObject).get(s)
    abstract fun execute(context: Context) : Boolean
}
