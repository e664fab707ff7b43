package com.telvalia.instagram

import org.json.JSONObject

/**
 * Keys are tried in the order id, _id, pk; the first one present wins, a numeric id as its text.
 */
fun JSONObject.getId(): String? {
    for (idKey in arrayOf("id", "_id", "pk")) {
        if (this.has(idKey)) {
            return this[idKey].toString()
        }
    }
    return null
}

/**
 * Any receiver that is not a JSONObject yields null.
 */
fun Any.getId(): String? {
    if (this is JSONObject) {
        for (idKey in arrayOf("id", "_id", "pk")) {
            if (this.has(idKey)) {
                return this[idKey].toString()
            }
        }
    }
    return null
}

/**
 * The call form getId(x) of the same lookup.
 */
@JvmName("idOf")
fun getId(json: Any): String? = json.getId()

/**
 * The property form x.id of the same lookup.
 */
val Any.id: String?
    @JvmName("idOfAny") get() = getId()
