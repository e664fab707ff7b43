/*
 * Fetches one profile's JSON by username using the stored user agent and cookies, saves any
 * cookies the response sets, and yields the parsed object or null.
 */
package com.telvalia.instagram.instagram.webrequests

import android.content.Context

import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class InstagramWebGetProfileObjectRequest(val context: Context, val username: String) : AWebObjectRequest() {
    var users: JSONArray = JSONArray()

    @Throws(IOException::class, ClassNotFoundException::class)
    override fun execute(): JSONObject? {
        // Connection failures throw, while HTTP error statuses still return a body, which then
        // fails parsing.
        val response = Jsoup
            .connect(UrlHelper.INSTA_URL + username + "/?__a=1")
            .userAgent(UserHelper.getUserAgentSafe(context))
            .timeout(10000)
            .cookies(UserHelper.getInstaCookiesSafe(context))
            .ignoreContentType(true)
            .ignoreHttpErrors(true)
            .execute()

        // Runs before parsing, so cookies are stored even when the body is not JSON.
        UserHelper.saveCookies(context, response.cookies())

        try {
            return JSONObject(response.body())
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
