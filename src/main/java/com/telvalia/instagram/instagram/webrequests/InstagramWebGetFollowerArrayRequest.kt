/*
 * Collects the logged-in user's followers by sending GraphQL queries with Jsoup and appending each
 * edge's node to users. With isAll it requests 50 per page and loops on the end_cursor until
 * has_next_page is false. Otherwise it fetches a single page of 12. A parse or lookup failure on
 * any page returns null.
 */
package com.telvalia.instagram.instagram.webrequests

import android.content.Context
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class InstagramWebGetFollowerArrayRequest(val context: Context) : AWebArrayRequest() {
    override var dataName = "followers"

    var users = JSONArray()

    // Pages through the followers of the logged-in user via the GraphQL endpoint
    override fun execute(isGlobal: Boolean, isAll: Boolean, _after: String): JSONArray? {
        val url = UrlHelper.INSTA_QUERY_URL
        // Page size sent as first in the query variables.
        val countData = if (isAll) 50 else 12
        // An empty cursor requests the first page.
        var after = _after
        do {
            val data = HashMap<String, String>()
            data["query_hash"] = "56066f031e6239f35a904ac20c9f37d9"
            data["variables"] =
                "{\"id\":\"${UserHelper.userInfo!!.getId()}\",\"include_reel\":false,\"fetch_mutual\":false,\"first\":$countData,\"after\":\"$after\"}"
            val response = Jsoup.connect(url)
                .userAgent(UserHelper.getUserAgentSafe(context))
                .timeout(10 * 1000)
                .data(data)
                .cookies(UserHelper.getInstaCookiesSafe(context))
                .ignoreContentType(true)
                .ignoreHttpErrors(true)
                .execute()
            try {
                val dataJsonString = response.body()
                val dataJson = JSONObject(dataJsonString)
                val edges =
                    dataJson["data"]["user"]["edge_followed_by"]["edges"] as JSONArray
                for (i in 0 until edges.length()) {
                    users.put(edges[i]["node"])
                }

                // Every page counts toward the progress, the last one too.
                try {
                    MainActivity.updateProgress(edges.length())
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                val nextPage =
                    dataJson["data"]["user"]["edge_followed_by"]["page_info"]["has_next_page"]
                // Compares the boxed value with false; a true value moves on to the cursor.
                if (nextPage == false) {
                    break
                }

                after =
                    dataJson["data"]["user"]["edge_followed_by"]["page_info"]["end_cursor"] as String

                // Also runs when isAll is false and more pages exist, adding a 500 ms wait before
                // the loop exits.
                Thread.sleep(500)

            } catch (e: Exception) {
                e.printStackTrace()
                // The users field keeps any pages appended before the failure.
                return null
            }

        } while (isAll)

        // The list is saved only when every page has been parsed.
        if (isGlobal) {
            LastUpdatedData.saveJsonData(dataName, users.toString(), context)
        }

        return users
    }
}
