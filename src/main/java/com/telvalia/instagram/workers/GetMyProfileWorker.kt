package com.telvalia.instagram.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.telvalia.instagram.helpers.CollectorHelper

/**
 * The second login step: loads the signed-in user's profile, saves it and sends it to the backend.
 */
class GetMyProfileWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = "GetMyProfileWorker"
    }

    override fun doWork(): Result {
        return if (CollectorHelper.getUserInfo(applicationContext)) Result.success() else Result.failure()
    }
}
