/*
 * Persists named JSON strings as serialized files in the app-private "data" directory. It reads
 * them back as a JSONObject that wraps the parsed value together with the file's modification
 * time. It also notifies per-name listeners after each save. Reads go through an in-memory cache
 * keyed by name, and saveJsonData and removeJsonData evict that entry so the next getJsonData
 * re-reads the file. Listeners registered with observeJsonData run on the main activity's UI
 * thread.
 */
package com.telvalia.instagram.helpers

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.stream.JsonReader
import com.telvalia.instagram.activities.MainActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class LastUpdatedData {

    companion object {

        val TAG = "LastUpdatedData"

        /**
         * Holds the wrapped result of getJsonData for each name; an entry stays until saveJsonData
         * or removeJsonData for the same name evicts it.
         */
        private var cachedDataMap: HashMap<String, JSONObject> = HashMap()
        internal val observerList: HashMap<String, ArrayList<(String, Any) -> Unit>> = HashMap()

        fun saveJsonData(dataName: String, jsonData: String, context: Context) {

            val file = File(context.getDir("data", MODE_PRIVATE), dataName)

            // The string is written with Java serialization, so getJsonData must read it back with
            // ObjectInputStream.readObject rather than as plain text.
            ObjectOutputStream(FileOutputStream(file)).use { oos ->
                oos.writeObject(jsonData)
                oos.flush()
            }


            // Evicting after the write keeps getJsonData from returning the previous contents.
            cachedDataMap.remove(dataName)


            // When MainActivity.self is null, no listener is called; otherwise each listener for
            // this name gets the name and the raw saved string, not a parsed object.
            MainActivity.self?.runOnUiThread {
                if (observerList.containsKey(dataName)) {
                    for (f in observerList[dataName]!!) {
                        f.invoke(dataName, jsonData)
                    }
                }
            }
        }

        /**
         * Deletes the file and the cache entry without notifying listeners.
         */
        fun removeJsonData(dataName: String, context: Context) {

            File(context.getDir("data", MODE_PRIVATE), dataName).delete()
            cachedDataMap.remove(dataName)
        }

        fun isExistJsonData(dataName: String, context: Context): Boolean {
            return File(context.getDir("data", MODE_PRIVATE), dataName).exists()
        }

        /**
         * Returns the same lambda so the caller can keep it and pass that same instance to
         * removeObserver.
         */
        fun observeJsonData(
            dataName: String,
            changed: (String, Any) -> Unit
        ): (String, Any) -> Unit {
            observerList.getOrPut(dataName) { arrayListOf() }.apply {
                add(changed)
            }
            return changed
        }

        fun removeObserver(dataName: String, changed: (String, Any) -> Unit) {
            if (observerList.containsKey(dataName)) observerList[dataName]?.remove(changed)
        }

        @Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
        fun getJsonData(dataName: String, context: Context, _isArray: Boolean = false): JSONObject? {

            // A cached result keeps the updated_at value from its first read until it is evicted.
            if (cachedDataMap.containsKey(dataName))
                return cachedDataMap[dataName]

            var isArray = _isArray

            // These names always take the array path, whatever _isArray says.
            if (arrayOf(
                    "followers", "followings", "not_followers", "not_followings",
                    "gained_followers", "lost_followers"
                ).contains(dataName)
            )
                isArray = true

            Log.i(TAG, "dataname: $dataName")

            val file = File(context.getDir("data", MODE_PRIVATE), dataName)

            if (!file.exists()) return null

            // Opening and reading the file sit outside the try below, so IO and class errors
            // propagate to the caller as declared.
            val ois = ObjectInputStream(FileInputStream(file))
            var jsonData = JSONObject()

            jsonData.put("updated_at", file.lastModified())

            val content = ois.use { it.readObject() as String }
            Log.i(TAG, "content: $content")

            var data: JSONObject? = null
            try {
                try {
                    // Throwing here jumps straight to the array parser in the catch below; content
                    // that fails object parsing also lands there, so an array stored under another
                    // name still parses.
                    if (isArray) {
                        //skip object parsing, array data is parsed below
                        throw JSONException("not array")
                    }
                    data = JSONObject(content)
                    jsonData.put("data", data)
                } catch (ee: JSONException) {
                    try {
                        jsonData.put("data", streamJSONArray(content))
                    } catch (e1: JSONException) {
                        Log.e(TAG, "veri jsona çevrilemedi")
                        // A failure in both parsers yields null and nothing is cached, so the next
                        // call retries the file.
                        return null
                    }
                }
            } catch (e: Exception) {
                // Other failures while parsing, such as malformed input rejected by Gson's reader,
                // end here and also return null.
                e.printStackTrace()
                Log.e(TAG, "read error")
                return null
            }

            // Only successful results are cached, shaped as {"updated_at": millis, "data": object
            // or array}.
            cachedDataMap[dataName] = jsonData

            return jsonData
        }

        @Throws(IOException::class, JSONException::class)
        private fun streamJSONArray(jsonString: String): JSONArray {
            val inputStream = ByteArrayInputStream(jsonString.toByteArray())
            val jsonArray = JSONArray()
            val gson = Gson()

            val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
            reader.beginArray()

            while (reader.hasNext()) {
                val jsonElement = gson.fromJson<JsonElement>(reader, JsonElement::class.java)
                jsonArray.put(JSONObject(jsonElement.toString()))
            }

            reader.endArray()
            reader.close()

            return jsonArray
        }
    }
}
