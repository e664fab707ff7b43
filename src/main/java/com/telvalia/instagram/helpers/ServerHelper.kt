/*
 * Sends a JSON body by HTTP POST using Fuel's blocking responseObject call and reads the reply
 * through Deserializer. updateDb reduces the reply to its "status" flag, while updateDbRaw returns
 * the reply itself. Both turn every thrown error into a failure value.
 */
package com.telvalia.instagram.helpers

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.core.extensions.jsonBody
import org.json.JSONObject

class ServerHelper {
    companion object {
        fun updateDb(url: String, data: String, restrictionList: List<Pair<String, Any?>>? = null): Boolean {
            try {
                val (_, _, result) = url.httpPost(restrictionList)
                    .jsonBody(data)
                    .responseObject(Deserializer())

                val data = result.let { (data, _) ->
                    data
                }

                // A failed request leaves data null, so !! throws; that, or a missing status key,
                // is caught and yields false.
                return data!!.getBoolean("status")
            } catch (E: Throwable) {
                return false
            }
        }

        fun updateDbRaw(url: String, stringData: String, params: List<Pair<String, Any?>>? = null): JSONObject? {
            try {
                val (_, _, result) = url.httpPost(params)
                    .jsonBody(stringData)
                    .responseObject(Deserializer())

                val data = result.let { (data, _) ->
                    data
                }

                // Null when the request fails.
                return data
            } catch (E: Throwable) {
                return null
            }
        }
    }

}
