/*
 * Refreshes the user's analytics. It fetches server analytics, probes each lost follower's profile
 * to sort them into blocker and non-blocker lists, posts those lists back, and then fetches
 * follower analytics. Results are cached through LastUpdatedData under fixed keys. Follower
 * comparisons are saved whenever their response reports status true, but the main analytics arrays
 * are saved, and true returned, only when the blocker response also reports status true.
 */
package com.telvalia.instagram.instalyzer.requests

import android.content.Context
import android.util.Log

import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.Deserializer
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class InstalyzerGetAnalyticsRequest : AInstalyzerRequest() {
    companion object {
        var TAG = "GetAnalyticsRequest"
            private set
    }

    override fun execute(context: Context): Boolean {
        // UserHelper.userInfo must be set beforehand, because the !! throws otherwise; component1
        // of the result is null when the request or its deserialization failed.
        val (_, _, result) = UrlHelper.BASIC_ANALYTICS_URL.httpGet(listOf("userId" to UserHelper.userInfo!!.getString("id"))).responseObject(Deserializer())
        val analytics = result.component1()
        // Nothing is cached when this first call fails or reports status false.
        if (analytics == null || !analytics.getBoolean("status")) return false

        val lostFollowers = analytics.getJSONObject("data").getJSONArray("lost_followers")

        val notBlockerList = mutableListOf<String>()
        val blockerList = mutableListOf<String>()
        // Profiles are requested one after another with no delay, and a network failure here
        // throws out of execute, since only JSONException is caught below.
        for (i in 0 until lostFollowers.length()) {
            val username = lostFollowers.get(i).get("username") as String
            Log.i(TAG, "username $username")

            val response = Jsoup
                .connect(UrlHelper.INSTA_URL + username + "/?__a=1")
                .userAgent(UserHelper.getUserAgentSafe(context))
                .timeout(10000)
                .cookies(UserHelper.getInstaCookiesSafe(context))
                .ignoreContentType(true)
                .ignoreHttpErrors(true)
                .execute()

            // A profile that doesn't answer with JSON is treated as blocking
            try {
                // For example, three lost followers of which two return JSON and one returns an
                // HTML page give not_blocker_list two ids and blocker_list one.
                JSONObject(response.body())
                notBlockerList.add(lostFollowers.get(i).get("_id") as String)
            } catch (e: JSONException) {
                blockerList.add(lostFollowers.get(i).get("_id") as String)
            }
        }
        // Both lists hold the followers' _id values, not their usernames.
        val blockerParameter = JSONObject()
        blockerParameter.put("blocker_list", JSONArray(blockerList))
        blockerParameter.put("not_blocker_list", JSONArray(notBlockerList))


        //call api to add blocker list
        val (_, _, blockerResult) = UrlHelper.ADD_BLOCKER_LIST_URL.httpPost(listOf("userId" to UserHelper.userInfo!!.getId())).jsonBody(blockerParameter.toString()).responseObject(Deserializer())
        // Null when the blocker request fails; the follower request below runs regardless.
        val blockerAnalytics = blockerResult.component1()

        val (_, _, followerResult) = UrlHelper.FOLLOWER_ANALYTICS_URL.httpGet(listOf("userId" to UserHelper.userInfo!!.getId())).responseObject(Deserializer())
        val followerAnalytics = followerResult.component1()

        //Followers Followings
        if (followerAnalytics != null) {
            // Saved independently of the blocker outcome, so these keys can update even when
            // execute returns false.
            if (followerAnalytics.getBoolean("status")) {
                LastUpdatedData.saveJsonData("not_followers", followerAnalytics.getJSONObject("data").get("not_my_followers").toString(), context)
                LastUpdatedData.saveJsonData("not_followings", followerAnalytics.getJSONObject("data").get("not_my_followings").toString(), context)
            }
        }
        if (blockerAnalytics != null) {
            if (blockerAnalytics.getBoolean("status")) {

                // Overwrites the data's blocker_list with the list the server returned for the
                // posted ids; the get chain relies on the base class extension, so a data value
                // that is not a JSONObject throws ClassCastException.
                analytics.getJSONObject("data").put("blocker_list", blockerAnalytics.get("data").get("blocker_list"))

                // Each getJSONArray throws JSONException for a missing key, which would leave the
                // keys saved before it updated and those after it stale.
                LastUpdatedData.saveJsonData("followings", analytics.getJSONObject("data").getJSONArray("following_list").toString(), context)
                LastUpdatedData.saveJsonData("followers", analytics.getJSONObject("data").getJSONArray("follower_list").toString(), context)
                // Takes the first follower_list entry as the most recent follower; an account with
                // no followers has none.
                val followerList = analytics.getJSONObject("data").getJSONArray("follower_list")
                if (followerList.length() > 0) LastUpdatedData.saveJsonData("most_recent_follower", followerList.get(0).toString(), context)
                else LastUpdatedData.removeJsonData("most_recent_follower", context)
                // Reads back the blocker_list merged above, so the server must have returned it as
                // a JSON array.
                LastUpdatedData.saveJsonData("users_blocked", analytics.getJSONObject("data").getJSONArray("blocker_list").toString(), context)
                LastUpdatedData.saveJsonData("gained_followers", analytics.getJSONObject("data").getJSONArray("gained_followers").toString(), context)
                LastUpdatedData.saveJsonData("lost_followers", analytics.getJSONObject("data").getJSONArray("lost_followers").toString(), context)
                LastUpdatedData.saveJsonData("unfollowings", analytics.getJSONObject("data").getJSONArray("unfollowings").toString(), context)
                LastUpdatedData.saveJsonData("media_most_popular", analytics.getJSONObject("data").getJSONArray("media_most_popular").toString(), context)
                LastUpdatedData.saveJsonData("media_most_commented", analytics.getJSONObject("data").getJSONArray("media_most_commented").toString(), context)
                LastUpdatedData.saveJsonData("users_most_liked", analytics.getJSONObject("data").getJSONArray("users_most_liked").toString(), context)
                LastUpdatedData.saveJsonData("users_view_profile", analytics.getJSONObject("data").getJSONArray("users_view_profile").toString(), context)
                LastUpdatedData.saveJsonData("nearby_users", analytics.getJSONObject("data").getJSONArray("nearby_users").toString(), context)
                return true
            }
        }
        // Reached when the blocker response was null or did not report status true, even if
        // follower data was saved above.
        return false
    }
}
