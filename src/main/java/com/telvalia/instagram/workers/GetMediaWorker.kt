package com.telvalia.instagram.workers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.ServerHelper
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetMediaArrayRequest

/**
 * Reads a user's media. A global run collects all of the signed-in user's media, stores it and
 * sends it to the backend; a paged run reads one page of any user after the given cursor.
 */
class GetMediaWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = "GetMediaWorker"

        fun getMedia(isGlobal: Boolean = true, isAll: Boolean = true): LiveData<WorkInfo> {
            return enqueue(Data.Builder().putBoolean("isGlobal", isGlobal).putBoolean("isAll", isAll).build())
        }

        fun getMediaWithPagination(userId: String, endCursor: String): LiveData<WorkInfo> {
            return enqueue(
                Data.Builder()
                    .putString("userId", userId)
                    .putString("end_cursor", endCursor)
                    .putBoolean("isGlobal", false)
                    .putBoolean("isAll", false)
                    .build()
            )
        }

        private fun enqueue(data: Data): LiveData<WorkInfo> {
            val request = OneTimeWorkRequest.Builder(GetMediaWorker::class.java).setInputData(data).build()
            WorkManager.getInstance().enqueue(request)
            return WorkManager.getInstance().getWorkInfoByIdLiveData(request.id)
        }
    }

    override fun doWork(): Result {
        val isGlobal = inputData.getBoolean("isGlobal", true)
        val isAll = inputData.getBoolean("isAll", false)
        val endCursor = inputData.getString("end_cursor") ?: ""
        val userId = inputData.getString("userId") ?: UserHelper.userInfo!!.getId()!!

        val mediaList = InstagramWebGetMediaArrayRequest(applicationContext, userId)
            .execute(isGlobal, isAll, endCursor)
            ?: return Result.failure()
        if (isGlobal) {
            if (ServerHelper.updateDb(UrlHelper.MEDIA_LIST_UPDATE_URL, mediaList.toString(), listOf("id" to userId))) {
                return Result.success()
            }
            return Result.failure()
        }
        return Result.success()
    }
}
