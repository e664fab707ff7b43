/*
 * Fetches the accounts a user follows from the private API one page at a time, collecting them
 * into users and saving progress so a run can resume. getResultWithLastState chooses between the
 * saved next-page URL and baseUrl, then hands off to getArrayResult, which calls itself once per
 * page. Between pages saveState stores the next URL with the users gathered so far. At the end
 * saveLastData stores the full list under dataName and deletes the state.
 */
package com.telvalia.instagram.instagram.requests

import android.content.Context
import android.util.Log
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.instagram.helpers.InstaUrlHelper
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class InstagramGetFollowingRequest(override val context: Context, val userId: String) : ARequest() {
    override var dataName = "followings"
    override var stateDataName = "followings_last_state"
    override lateinit var baseUrl: String

    init {
        // Ends with ? so that max_id=... can be appended directly to build each next-page URL.
        baseUrl = "${InstaUrlHelper.API_URL}friendships/$userId/following/?"
    }

    var users = JSONArray()

    override fun getResultWithLastState(): JSONArray {
        val result = LastUpdatedData.getJsonData(stateDataName, context)
        if (result != null) {
            val lastProcessTime =
                Date(result.getLong("updated_at"))
            // Whole hours since the state was saved, truncated: 90 minutes gives 1 and the run
            // resumes, 120 minutes gives 2 and the state is removed.
            val diff = ((Date().time - lastProcessTime.time) / (1000 * 60 * 60))
            val data = result.getJSONObject("data")
            val initUrl = data.getString("last_url")
            if (diff < 2 && !initUrl.contains("max_id=null")) {
                // Restores the users saved so far, so pages fetched from initUrl are appended
                // after them rather than replacing them.
                users = data.getJSONArray("users")
                Log.i(TAG, "kaldığı yerden devam ediyor: ${users.length()} url: $initUrl")

                return getArrayResult(initUrl, true)
            } else {
                LastUpdatedData.removeJsonData(stateDataName, context)
            }
        }

        return getArrayResult(null, true)
    }

    override fun getResult(url: String?): JSONObject {
        return get(if (url.isNullOrEmpty()) baseUrl else url).sendSync()
    }

    override fun getArrayResult(url: String?, totalResult: Boolean): JSONArray {
        // Set on every page and cleared only when the last page is handled, so a non-ok status
        // leaves it true.
        isInterrupted = true
        val requestUrl = if (url.isNullOrEmpty()) baseUrl else url
        val startTime = System.currentTimeMillis()
        val result = get(requestUrl).sendSync((400 + Math.random() * 250).toLong())
        Log.i(TAG, "result time: ${(System.currentTimeMillis() - startTime) / 1000}")

        if (result.getString("status") != "ok") {
            Log.e("TAG", "result failed")

            // On a non-ok status this returns the last complete list saved under dataName, or an
            // empty array if none, instead of the partly filled users.
            return getLastArray()
        }
        val nextMaxId = result.optString("next_max_id")
        val usersResult = result.getJSONArray("users")
        try {
            MainActivity.updateProgress(usersResult.length())
        } catch (e: Throwable) {
        }

        for (i in 0 until usersResult.length()) {
            // Copies pk into id on each user object before it is appended.
            usersResult.getJSONObject(i).put("id", usersResult.getJSONObject(i).getString("pk"))
            users.put(usersResult.getJSONObject(i))
        }

        // An empty next_max_id, or one shorter than 6 characters, is treated as the end of the
        // list.
        if (totalResult && !nextMaxId.isNullOrEmpty() && nextMaxId.length >= 6) { // daha veri var
            // The state is written before the recursive call, so if the next page is interrupted
            // the run can resume from this URL.
            saveState(JSONObject().apply {
                put("last_url", "$baseUrl" + "max_id=$nextMaxId")
            })
            return getArrayResult("$baseUrl" + "max_id=$nextMaxId", totalResult)
        } else {
            if (totalResult) {
                // When totalResult is false the collected list is returned without being saved.
                saveLastData(users.toString())
            }

            isInterrupted = false

            return users
        }
    }

    override fun saveState(stateObj: JSONObject) {
        // Nothing is stored while users is empty, so an empty first page leaves any earlier state
        // untouched.
        if (users.length() > 0) {
            stateObj.put("users", users)
            LastUpdatedData.saveJsonData(stateDataName, stateObj.toString(), context)
        }
    }

    override fun getLastArray(): JSONArray {
        return LastUpdatedData.getJsonData(dataName, context)?.getJSONArray("data") ?: JSONArray()
    }

    override fun saveLastData(jsonData: String) {
        if (LastUpdatedData.isExistJsonData(stateDataName, context)) {
            LastUpdatedData.removeJsonData(stateDataName, context)
        }
        LastUpdatedData.saveJsonData(dataName, jsonData, context)
        Log.i(TAG, "bitti, kaydedildi ve state silindi")
    }

    companion object {
        val TAG = "GetFollowingRequest"
    }


}
