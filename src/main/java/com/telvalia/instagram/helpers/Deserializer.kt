/*
 * Parses a Fuel response body into a JSONObject; a body that is not a JSON object throws
 * JSONException.
 */
package com.telvalia.instagram.helpers

import com.github.kittinunf.fuel.core.ResponseDeserializable
import org.json.JSONObject

class Deserializer: ResponseDeserializable<JSONObject> {
    override fun deserialize(content: String): JSONObject = JSONObject(content)
}
