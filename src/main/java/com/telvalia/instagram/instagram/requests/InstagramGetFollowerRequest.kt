/*
 * Fetches the followers of one user page by page and collects them in users. Before each next page
 * it saves a resume state holding the next page URL and the users gathered so far.
 * getResultWithLastState picks up from that state if it is under two hours old. When paging ends
 * the full list is saved under dataName and the state is removed. A failed page instead returns
 * the last saved full list.
 */
package com.telvalia.instagram.instagram.requests

import android.content.Context
import android.util.Log
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.instagram.helpers.InstaUrlHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class InstagramGetFollowerRequest(override val context: Context, val userId: String) :
    ARequest() {

    override lateinit var baseUrl: String
    override var dataName = "followers"
    override var stateDataName = "followers_last_state"
    /**
     * Accumulates across all recursive page calls and is never cleared, so reusing one instance
     * appends to earlier results.
     */
    var users = JSONArray()

    init {
        // Ends with "?" so a cursor can be appended straight away, as in
        // ".../friendships/42/followers/?max_id=ABC123".
        baseUrl = InstaUrlHelper.API_URL + "friendships/" + userId + "/followers/?"
    }

    override fun getResultWithLastState(): JSONArray {
        val lastItem = LastUpdatedData.getJsonData(stateDataName, context)

        if (lastItem != null) {
            val updateDate: Date = Date(lastItem.getLong("updated_at"))
            val nowDate: Date = Date()
            val difference = nowDate.time - updateDate.time
            // Integer division truncates: 119 minutes gives 1 and resumes, 120 minutes gives 2 and
            // discards the state.
            val differenceHours = (difference / (60 * 60 * 1000))

            val data = lastItem.getJSONObject("data")
            val lastUrl: String = data.getString("last_url")

            // A URL with "max_id=null" is not resumed and takes the else branch.
            if (differenceHours < 2 && !lastUrl.contains("max_id=null")) {
                // The saved users are restored before continuing, so the new pages are appended
                // after them.
                users = data.getJSONArray("users")
                Log.i(TAG, "Get Followers kaldığı yerden devam ediyor: " + users.length().toString() + " url: " + lastUrl)

                return getArrayResult(lastUrl, true)
            } else {
                // Stale state is dropped and paging restarts from baseUrl.
                LastUpdatedData.removeJsonData(stateDataName, context)
            }
        }

        return getArrayResult(totalResult = true)
    }

    override fun getResult(url: String?): JSONObject {

        val useUrl = if (url == null || url.isEmpty()) baseUrl else url

        return get(useUrl).sendSync()
    }

    /**
     * Calls itself once per page, so a list of N pages runs N nested calls.
     */
    override fun getArrayResult(url: String?, totalResult: Boolean): JSONArray {
        isInterrupted = true

        val useUrl = if (url == null || url.isEmpty()) baseUrl else url


        val startDate = System.currentTimeMillis()
        // Each page waits between 400 and 650 milliseconds before it is sent.
        val result = get(useUrl).sendSync((400 + Math.random() * 250).toLong())
        Log.i(TAG, "result time: " + (System.currentTimeMillis() - startDate) / 1000)

        // On failure the partial users list is not returned or saved here; the caller gets the
        // previous complete list, or an empty array if none exists.
        if (result.getString("status") != "ok") {
            Log.e("TAG", "result failed")
            return getLastArray()
        }

        // optString returns an empty string when the field is missing, which ends paging in the
        // check below.
        val nextMaxId: String? = result.optString("next_max_id")
        val newUsers = result.getJSONArray("users")

        try {
            // Progress errors are swallowed so a page is still processed without a reachable
            // activity.
            MainActivity.updateProgress(newUsers.length())
        } catch (_: Throwable) {
        }


        for (i in 0 until newUsers.length()) {
            // Copies pk into id on each user object before it is added.
            newUsers.getJSONObject(i).put("id", newUsers.getJSONObject(i).getString("pk"))
            users.put(newUsers.getJSONObject(i))
        }

        // A cursor shorter than 6 characters or empty ends paging. The state is saved before the
        // next fetch, so it holds every user up to this page together with the next URL.
        if (totalResult && nextMaxId != null && nextMaxId.isNotEmpty() && nextMaxId.length >= 6) {
            val stateObj = JSONObject()
            stateObj.put("last_url", baseUrl + "max_id=" + nextMaxId)

            saveState(stateObj)
            return getArrayResult(baseUrl + "max_id=" + nextMaxId, totalResult)
        }

        // A single-page call with totalResult false returns the list without storing it.
        if (totalResult) {
            saveLastData(users.toString())
        }

        isInterrupted = false
        return users
    }

    override fun saveState(stateObj: JSONObject) {
        // With no users yet, for example after an empty first page, no state is written.
        if (users.length() > 0) { // sadece en az 1 tane user varsa kaydet
            stateObj.put("users", users)
            LastUpdatedData.saveJsonData(stateDataName, stateObj.toString(), context)
        }
    }

    override fun getLastArray(): JSONArray {
        val lastResult = LastUpdatedData.getJsonData(dataName, context)

        if (lastResult != null) {
            val data = lastResult.getJSONArray("data")

            if (data != null)
                return data
        }

        return JSONArray()
    }

    override fun saveLastData(jsonData: String) {
        // Removing the state means the next getResultWithLastState starts from the first page.
        if (LastUpdatedData.isExistJsonData(stateDataName, context)) {
            LastUpdatedData.removeJsonData(stateDataName, context)
        }

        LastUpdatedData.saveJsonData(dataName, jsonData, context)
        Log.i(TAG, "GetFollowers bitti, kaydedildi ve state silindi")
    }

    companion object {
        val TAG = "GetFollowerRequest"
    }

}
