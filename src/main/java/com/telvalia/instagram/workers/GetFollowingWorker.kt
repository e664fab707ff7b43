/*
 * Handles followings the same way the follower worker handles followers. getFollowings enqueues a
 * unique request carrying the isAll, end_cursor and isGlobal flags. doWork reads them back,
 * fetches the list through the following web request and, for global runs, posts it to the
 * following-list update endpoint. Unlike getFollowers, the starter returns nothing, so this call
 * gives callers no WorkInfo to observe.
 */
package com.telvalia.instagram.workers

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telvalia.instagram.id
import com.telvalia.instagram.helpers.ServerHelper
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetFollowingArrayRequest
import org.json.JSONObject

class GetFollowingWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = "GetFollowingWorker"

        fun getFollowings(isGlobal: Boolean = true, isAll: Boolean = false, endCursor: String = "") {
            val getFollowingRequest = OneTimeWorkRequest.Builder(GetFollowingWorker::class.java)
                    .setInputData(
                            Data.Builder()
                                    .putBoolean("isAll", isAll)
                                    .putString("end_cursor", endCursor)
                                    .putBoolean("isGlobal", isGlobal)
                                    .build()
                    )
                    .build()
            // This unique name differs from the follower job's, so the two jobs can run side by
            // side while each replaces only its own earlier request.
            WorkManager.getInstance().enqueueUniqueWork(
                    "getFollowingsWork",
                    ExistingWorkPolicy.REPLACE,
                    getFollowingRequest
            )
        }
    }

    var context = appContext

    override fun doWork(): Result {
        val isGlobal = inputData.getBoolean("isGlobal", true)
        val isAll = inputData.getBoolean("isAll", false)
        // A missing cursor becomes empty, the same default that getFollowings passes.
        val endCursor = inputData.getString("end_cursor") ?: ""

        Log.i(TAG , "Alternatif yöntem kullanılıyor")
        val followingList = InstagramWebGetFollowingArrayRequest(context)
                .execute(isGlobal, isAll, endCursor)
                ?: return Result.failure()
        if (isGlobal) {
            // Posts the list's string form keyed by the current user's id. A false return fails
            // the job, while non-global runs succeed without posting.
            if (ServerHelper.updateDb(UrlHelper.FOLLOWING_LIST_UPDATE_URL, followingList.toString(), listOf("id" to UserHelper.userInfo!!.id))) {
                return Result.success()
            }
            return Result.failure()
        }
        return Result.success()
    }
}

private operator fun Any.get(key: String): Any {
    return (this as JSONObject).get(key)
}
