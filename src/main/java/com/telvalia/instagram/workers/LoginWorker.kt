package com.telvalia.instagram.workers

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

/**
 * Signs in on the web login with "username" and "password", or, when "two_factor" is set, with
 * the challenge JSON in "result" and its "verificationCode". On success the cookies and the
 * user's name and id are saved for GetMyProfileWorker. On failure the output "error" holds the
 * service's message, or "two_factor" with the challenge JSON in "result".
 */
class LoginWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = "LoginWorker"
    }

    override fun doWork(): Result {
        val twoFactor = inputData.getBoolean("two_factor", false)
        val userAgent = UserHelper.getUserAgentSafe(applicationContext)

        // The login page sets the csrftoken cookie that the login post must send back.
        val cookies = Jsoup.connect(UrlHelper.INSTA_LOGIN_PAGE_URL).userAgent(userAgent)
            .timeout(10 * 1000).ignoreContentType(true).ignoreHttpErrors(true).execute().cookies()

        var username = inputData.getString("username")
        val request = if (twoFactor) {
            val challenge = JSONObject(inputData.getString("result")!!)
            val info = challenge.getJSONObject("two_factor_info")
            username = info.getString("username")
            Jsoup.connect(UrlHelper.INSTA_LOGIN_TWO_FACTOR_URL)
                .data("username", username)
                .data("verificationCode", challenge.getString("verificationCode"))
                .data("identifier", info.getString("two_factor_identifier"))
        } else {
            Jsoup.connect(UrlHelper.INSTA_LOGIN_AJAX_URL)
                .data("username", username)
                .data("password", inputData.getString("password"))
        }
        val res = request.userAgent(userAgent)
            .referrer(UrlHelper.INSTA_LOGIN_PAGE_URL)
            .header("x-csrftoken", cookies["csrftoken"] ?: "")
            .header("x-requested-with", "XMLHttpRequest")
            .cookies(cookies)
            .timeout(10 * 1000)
            .method(Connection.Method.POST)
            .ignoreContentType(true)
            .ignoreHttpErrors(true)
            .execute()

        val result = try {
            JSONObject(res.body())
        } catch (e: JSONException) {
            return Result.failure(Data.Builder().putString("error", res.statusMessage()).build())
        }
        Log.i(TAG, result.toString())

        if (result.optBoolean("authenticated")) {
            UserHelper.saveCookies(applicationContext, cookies + res.cookies())
            UserHelper.saveUserData(JSONObject().put("id", result.getString("userId")).put("username", username), applicationContext)
            return Result.success()
        }
        if (result.optBoolean("two_factor_required")) {
            return Result.failure(Data.Builder().putString("error", "two_factor").putString("result", result.toString()).build())
        }
        return Result.failure(Data.Builder().putString("error", result.optString("message")).build())
    }
}
