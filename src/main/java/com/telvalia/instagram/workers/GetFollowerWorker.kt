/*
 * Collects the user's followers in the background through a web request class and, for global
 * runs, uploads the list to the server. getFollowers packs its three flags into WorkManager input
 * data and enqueues them as unique work. doWork reads the same keys back with matching defaults.
 * The job succeeds once the list is fetched and, when global, once the server update returns true.
 */
package com.telvalia.instagram.workers

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telvalia.instagram.id
import com.telvalia.instagram.helpers.ServerHelper
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetFollowerArrayRequest
import org.json.JSONObject

class GetFollowerWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = "GetFollowerWorker"

        fun getFollowers(isGlobal: Boolean = true, isAll: Boolean = false, endCursor: String = ""): LiveData<WorkInfo> {
            val getFollowerRequest = OneTimeWorkRequest.Builder(GetFollowerWorker::class.java)
                    .setInputData(
                            Data.Builder()
                                    .putBoolean("isAll", isAll)
                                    .putString("end_cursor", endCursor)
                                    .putBoolean("isGlobal", isGlobal)
                                    .build()
                    )
                    .build()
            // REPLACE under this fixed name cancels any earlier follower request still queued or
            // running, so only the latest parameters are fetched.
            WorkManager.getInstance().enqueueUniqueWork(
                    "getFollowersWork",
                    ExistingWorkPolicy.REPLACE,
                    getFollowerRequest
            )
            return WorkManager.getInstance().getWorkInfoByIdLiveData(getFollowerRequest.id)
        }
    }

    /**
     * Kept so that doWork can hand the worker's context to the web request.
     */
    var context = appContext

    override fun doWork(): Result {
        val isGlobal = inputData.getBoolean("isGlobal", true)
        val isAll = inputData.getBoolean("isAll", false)
        // Data returns strings as nullable, so a missing cursor falls back to the same empty
        // default that getFollowers uses.
        val endCursor = inputData.getString("end_cursor") ?: ""

        Log.i(TAG , "Alternatif yöntem kullanılıyor")
        val followerList = InstagramWebGetFollowerArrayRequest(context)
                .execute(isGlobal, isAll, endCursor)
                ?: return Result.failure()
        if (isGlobal) {
            // The list is sent as its string form together with the current user's id. A false
            // result from updateDb fails the job.
            if (ServerHelper.updateDb(UrlHelper.FOLLOWER_LIST_UPDATE_URL, followerList.toString(), listOf("id" to UserHelper.userInfo!!.id))) {
                return Result.success()
            }
            return Result.failure()
        }
        // Non-global runs skip the upload and succeed as soon as the list is fetched.
        return Result.success()
    }
}

private operator fun Any.get(key: String): Any {
    return (this as JSONObject).get(key)
}
