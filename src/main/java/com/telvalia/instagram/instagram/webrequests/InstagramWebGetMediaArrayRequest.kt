/*
 * Pages through a user's timeline media from the query endpoint. execute loops while isAll,
 * passing each page's end_cursor back as the next after value until has_next_page is false, and
 * adds every node to the mediaList field; otherwise it makes one request and keeps that page in
 * mediaObject. A global run saves mediaList through LastUpdatedData.
 */
package com.telvalia.instagram.instagram.webrequests

import android.content.Context

import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class InstagramWebGetMediaArrayRequest(val context: Context, val userId: String) : AWebArrayRequest() {

    override var dataName : String = "all_media"

    var mediaObject: JSONObject? = null
    /**
     * Never cleared by execute, so a second call on the same instance appends its nodes after
     * those of the first call.
     */
    var mediaList: JSONArray = JSONArray()

    @Throws(IOException::class, ClassNotFoundException::class)
    override fun execute(isGlobal: Boolean, isAll: Boolean, _after: String): JSONArray? {
        var after = _after
        do{
            // 50 nodes per request when fetching everything, 24 for a single page.
            val count = if (isAll) 50 else 24
            val queryParams: MutableMap<String, String> = HashMap()
            queryParams["query_id"] = "17888483320059182"
            queryParams["id"] = userId
            queryParams["first"] = count.toString()
            queryParams["after"] = after

            // Network failures throw out of execute, but HTTP error statuses still return a body,
            // which then fails in the parsing below.
            val response = Jsoup
                .connect(UrlHelper.INSTA_QUERY_URL)
                .userAgent(UserHelper.getUserAgentSafe(context))
                .timeout(10000)
                .data(queryParams)
                .cookies(UserHelper.getInstaCookiesSafe(context))
                .ignoreContentType(true)
                .ignoreHttpErrors(true)
                .execute()
            try {
                val jsonObject = JSONObject(response.body())

                val edges = jsonObject.get("data")
                    .get("user")
                    .get("edge_owner_to_timeline_media")
                    .get("edges") as JSONArray

                if (isAll) {
                    for (i in 0 until edges.length()) {
                        mediaList.put(edges.get(i).get("node"));
                    }
                } else {
                    mediaObject = jsonObject.get("data")
                        .get("user")
                        .get("edge_owner_to_timeline_media") as JSONObject
                }

                // A missing key or a cursor that is not a String throws into the catch below.
                if (jsonObject.get("data")
                        .get("user")
                        .get("edge_owner_to_timeline_media")
                        .get("page_info")
                        .get("has_next_page") == false
                ) {
                    break
                } else {
                    after = jsonObject.get("data")
                        .get("user")
                        .get("edge_owner_to_timeline_media")
                        .get("page_info")
                        .get("end_cursor") as String
                }

                if (isAll) {
                    Thread.sleep(600)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Returns null for the whole run, though nodes from earlier pages remain in
                // mediaList.
                return null
            }
        } while (isAll)

        if (isGlobal)
            LastUpdatedData.saveJsonData(dataName, mediaList.toString(), context)

        return mediaList;
    }
}
