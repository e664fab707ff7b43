/*
 * Collects the accounts that liked each media in the stored "media_most_popular" list by paging a
 * query endpoint, and gathers the liker nodes into the shared companion object mainList, keyed by
 * shortcode. getMediaLike enqueues the run as unique work, and doWork resets the companion state
 * before it starts, so mainList and endCursor describe only the latest run. Global runs then post
 * mainList to an update endpoint, and the work result depends on that call's status.
 */
package com.telvalia.instagram.workers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.Deserializer
import com.telvalia.instagram.helpers.JsonHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class GetMediaLikeWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    var context = appContext

    companion object {
        val TAG = "GetMediaLikeWorker"
        /**
         * Maps each shortcode to a JSONArray of liker nodes; doWork fills it, callers read it and
         * updateDb sends it as the body.
         */
        var mainList: JSONObject = JSONObject()
        /**
         * Holds the cursor of the last page, over all media, that reported a next page; it stays
         * "" if no media had one.
         */
        var endCursor = ""

        fun getMediaLike(isGlobal: Boolean = true, isAll: Boolean = false, endCursor: String = ""): LiveData<WorkInfo> {
            val getMediaLikeRequest =
                OneTimeWorkRequest.Builder(GetMediaLikeWorker::class.java)
                    .setInputData(
                        Data.Builder()
                            .putBoolean("isAll", isAll)
                            .putString("end_cursor", endCursor)
                            .putBoolean("isGlobal", isGlobal)
                            .build()
                    )
                    .build()
            // With REPLACE, enqueuing while an earlier request is still pending or running cancels
            // that request.
            WorkManager.getInstance()
                .enqueueUniqueWork("getMediaWork", ExistingWorkPolicy.REPLACE, getMediaLikeRequest)

            return WorkManager.getInstance().getWorkInfoByIdLiveData(getMediaLikeRequest.id)
        }

        fun clearList() {
            mainList = JSONObject()
            endCursor = ""
        }
    }

    override fun doWork(): Result {
        // Resetting first keeps nodes from a previous run out of this run's list.
        clearList()

        val isGlobal = inputData.getBoolean("isGlobal", true)
        val isAll = inputData.getBoolean("isAll", false)

        val startCursor = inputData.getString("end_cursor") ?: ""
        // With no stored popular media, the run fails before any request is sent.
        val mostPopularJson =
            LastUpdatedData.getJsonData("media_most_popular", context)
                ?: return Result.failure()
        val mostPopularMediaList = mostPopularJson.getJSONArray("data")
        val mostPopularList =
            JsonHelper.jsonArrayToList(mostPopularMediaList)
        mostPopularList.forEach {
            val shortcode = it["media"]["shortcode"] as String
            // Each media's likers are paged from the given cursor, not from the previous media's.
            var endCursor = startCursor
            // Further pages of likers are only fetched when isAll is set
            do {
                val params: MutableMap<String, String> = HashMap()
                params["query_hash"] = "e0f59e4a1c8d78d0161873bc2ee7ec44"
                params["shortcode"] = shortcode
                // Each request asks for 50 likers, so with isAll false a media contributes at most
                // one page of 50; with isAll true and three pages it can contribute 150.
                params["first"] = 50.toString()
                params["after"] = endCursor
                val url = UrlHelper.INSTA_QUERY_URL
                val response =
                    Jsoup.connect(url).userAgent(UserHelper.getUserAgentSafe(applicationContext))
                        .timeout(10 * 1000).data(params)
                        .cookies(UserHelper.getInstaCookiesSafe(applicationContext))
                        .ignoreContentType(true).ignoreHttpErrors(true).execute()
                try {
                    val data = JSONObject(response.body()).get("data")
                    val edges = data["shortcode_media"]["edge_liked_by"]["edges"] as JSONArray

                    if (!mainList.has(shortcode)) {
                        // The array is created on the first page, so a media with no likers still
                        // appears with an empty array.
                        mainList.put(shortcode, JSONArray())
                    }
                    for (i in 0 until edges.length()) {
                        mainList.getJSONArray(shortcode)
                            .put(edges[i]["node"])
                    }

                    if (data["shortcode_media"]["edge_liked_by"]["page_info"]["has_next_page"] == true) {
                        endCursor =
                            data["shortcode_media"]["edge_liked_by"]["page_info"]["end_cursor"] as String
                        GetMediaLikeWorker.endCursor = endCursor
                        // The 500 ms pause happens before the next request, whether that is the
                        // next page or, when isAll is false, the next media.
                        Thread.sleep(500)
                    } else {
                        // The break leaves only this media's paging loop, and forEach moves on to
                        // the next media.
                        break
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // forEach is inline, so this return ends doWork itself; the pages gathered so
                    // far stay in mainList.
                    return Result.failure()
                }
            } while (isAll)
        }

        // Non-global runs succeed without posting, and their results stay available only in
        // mainList.
        if (isGlobal){
            if (updateDb()) return Result.success() else return Result.failure()
        }

        return Result.success()
    }

    private fun updateDb(): Boolean {
        // The request sends the user's id as a parameter and mainList as a JSON body, and its
        // "status" field becomes the returned flag.
        val (_, _, result) = UrlHelper.MEDIA_LIKE_UPDATE_URL.httpPost(listOf("userId" to UserHelper.userInfo!!.getId()))
            .jsonBody(mainList.toString()).responseObject(Deserializer())
        return result.component1()!!.getBoolean("status")
    }
}

// Reads a key from a value that is known to be a JSONObject
private operator fun Any.get(s: String): Any {
    // A receiver that is not a JSONObject throws ClassCastException, and inside doWork's try block
    // that becomes Result.failure().
    return (this as JSONObject).get(s)
}
