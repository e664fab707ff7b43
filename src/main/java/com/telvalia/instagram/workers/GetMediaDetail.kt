package com.telvalia.instagram.workers

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import java.util.concurrent.ConcurrentHashMap

class GetMediaDetail(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {
        var TAG = "GetMediaDetail"
        var lastMediaDetail: JSONObject? = null
        /** Each fetched media by its code, for callers that wait on one media of several. */
        val mediaDetails = ConcurrentHashMap<String, JSONObject>()

        fun getMediaDetail(mediaCode: String, isRepost: Boolean = false): LiveData<WorkInfo> {
            val getMediaDetail =
                OneTimeWorkRequest.Builder(GetMediaDetail::class.java)
                    .setInputData(
                        Data.Builder()
                            .putString("mediaCode", mediaCode)
                            .putBoolean("isRepost", isRepost)
                            .build()
                    )
                    .build()
            WorkManager.getInstance().enqueue(getMediaDetail)

            return WorkManager.getInstance().getWorkInfoByIdLiveData(getMediaDetail.id)
        }
    }

    override fun doWork(): Result {
        val mediaCode = inputData.getString("mediaCode")
        Log.i(TAG, "mediaCode $mediaCode")
        // The "?__a=1" suffix is appended after the shortcode, so an empty or null mediaCode still
        // builds a URL; the parse below then decides success or failure.
        val url = UrlHelper.INSTA_URL + "p/" + mediaCode + "/?__a=1"

        // HTTP errors and non-HTML content types do not throw here; an error page still comes back
        // as a body, fails the JSON parse and makes the worker fail.
        val response = Jsoup.connect(url).userAgent(UserHelper.getUserAgentSafe(applicationContext))
            .timeout(10 * 1000)
            .cookies(UserHelper.getInstaCookiesSafe(applicationContext))
            .ignoreContentType(true)
            .ignoreHttpErrors(true).execute()

        try {
            val data = JSONObject(response.body())
            val graphData = data["graphql"]
            if (inputData.getBoolean("isRepost", false)) {
                // With no stored reposts a new array is started; each run appends one media and
                // rewrites the whole list, so reposting the same media twice stores it twice.
                // Runs one at a time, so concurrent reposts don't overwrite each other's addition.
                synchronized(Companion) {
                    val reposts =
                        LastUpdatedData.getJsonData("reposts", applicationContext)?.getJSONArray("data")
                            ?: JSONArray()
                    reposts.put(graphData["shortcode_media"])
                    LastUpdatedData.saveJsonData("reposts", reposts.toString(), applicationContext)
                }
            } else {
                // Only non-repost runs set this; concurrent requests overwrite it, so it holds
                // whichever finished last, while mediaDetails keeps each one under its code.
                lastMediaDetail = graphData["shortcode_media"] as JSONObject
                mediaDetails[mediaCode!!] = lastMediaDetail!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure()
        }

        return Result.success()
    }
}

// Reads a key from a value that is known to be a JSONObject
private operator fun Any.get(s: String): Any {
    // Throws ClassCastException for a non-object and JSONException for a missing key; callers rely
    // on their try block to turn either into failure.
    return (this as JSONObject).get(s)
}
