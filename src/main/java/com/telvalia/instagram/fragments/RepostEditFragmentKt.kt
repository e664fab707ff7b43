package com.telvalia.instagram.fragments

import org.json.JSONObject

/**
 * Lets lookups chain, as x["a"]["b"]. A receiver that is not a JSONObject throws
 * ClassCastException.
 */
internal operator fun Any.get(s: String): Any = (this as JSONObject)[s]
