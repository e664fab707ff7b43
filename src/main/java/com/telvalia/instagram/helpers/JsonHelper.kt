/*
 * Converts between an org.json JSONArray and an ArrayList of JSONObject in both directions,
 * keeping element order.
 */
package com.telvalia.instagram.helpers

import org.json.JSONArray
import org.json.JSONObject

class JsonHelper {
    companion object {
        fun jsonArrayToList(jsonArray: JSONArray): ArrayList<JSONObject> {
            val list: ArrayList<JSONObject> = ArrayList()
            for (i in 0 until jsonArray.length()) {
                // The cast throws ClassCastException if any element is not a JSONObject.
                list.add((jsonArray[i]) as JSONObject)
            }
            return list
        }

        fun listToJsonArray(arrayList: ArrayList<JSONObject>): JSONArray {
            val out = JSONArray()
            for (i in 0 until arrayList.size) {
                out.put(arrayList[i])
            }
            return out
        }
    }
}
