/*
 * Sends a follow or unfollow request to Instagram's web friendship endpoint as a background
 * WorkManager job. The companion functions enqueue a one-time job with the user id and action, and
 * return LiveData so callers can watch the job's state. doWork builds the URL from that input,
 * sends the stored cookies, CSRF token and user agent, and saves the cookies returned in the
 * response. The job succeeds only when the JSON body has status "ok".
 */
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

import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper

import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup

class FollowActionWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        Log.i(TAG, "url: ${UrlHelper.INSTA_FRIENDSHIP_URL}${this.inputData.getString("id")}/${this.inputData.getString("action")}")
        // The URL is base + id + "/" + action + "/", where action is "follow" or "unfollow" as set
        // by the companion functions.
        val res: Connection.Response = Jsoup
            .connect("${UrlHelper.INSTA_FRIENDSHIP_URL}${this.inputData.getString("id")}/${this.inputData.getString("action")}/")
            .referrer(UrlHelper.INSTA_URL)
            .header("x-csrftoken", UserHelper.getCsrfToken())
            .header("x-instagram-ajax", "46f49c18c4f1")
            .header("x-requested-with", "XMLHttpRequest")
            .userAgent(UserHelper.getUserAgentSafe(this.applicationContext))
            .timeout(10000).cookies(UserHelper.getInstaCookiesSafe(this.applicationContext))
            .method(Connection.Method.POST)
            .ignoreContentType(true)
            .ignoreHttpErrors(true)
            .execute()

        // Cookies are saved before the status check, so the session is updated even when the
        // action fails.
        val cookies = res.cookies()
        UserHelper.saveCookies(this.applicationContext, cookies)

        try {
            val jsonObject = JSONObject(res.body())
            // Uses the file-private Any.get operator below; a body that is not JSON, or that has
            // no "status" key, throws and ends as failure.
            if(jsonObject["status"] != "ok") return Result.failure()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            return Result.failure()
        }

        return Result.success()
    }


    companion object {
        var TAG = "FollowActionWorker"
            private set
        fun follow(id : String) : LiveData<WorkInfo> {
            val userData = Data.Builder().putString("id", id).putString("action", "follow").build()
            val req = OneTimeWorkRequest.Builder(FollowActionWorker::class.java).setInputData(userData).build()
            // The no-argument getInstance relies on WorkManager's default initialization for the
            // app.
            WorkManager.getInstance().enqueue(req)

            return WorkManager.getInstance().getWorkInfoByIdLiveData(req.id)
        }

        fun unfollow(id : String) : LiveData<WorkInfo> {
            val userData = Data.Builder().putString("id", id).putString("action", "unfollow").build()
            val req = OneTimeWorkRequest.Builder(FollowActionWorker::class.java).setInputData(userData).build()
            WorkManager.getInstance().enqueue(req)

            return WorkManager.getInstance().getWorkInfoByIdLiveData(req.id)
        }
    }
}

/**
 * Casts the receiver to JSONObject so indexing like jsonObject["status"] works; a receiver that is
 * not a JSONObject throws ClassCastException.
 */
private operator fun Any.get(string: String): Any {
    return (this as JSONObject).get(string)
}
