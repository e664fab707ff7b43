/*
 * Runs the basic analytics request in a background WorkManager job. getAnalytics enqueues the job
 * and returns LiveData for its state, and doWork maps the request's boolean result to success or
 * failure.
 */
package com.telvalia.instagram.workers

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.telvalia.instagram.instalyzer.requests.InstalyzerGetAnalyticsRequest
import org.json.JSONObject

class GetBasicAnalyticsWorker (appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {
    companion object {
        var TAG : String = "GetBasicAnalyticsWorker"
            private set
        fun getAnalytics() : LiveData<WorkInfo> {
            val req = OneTimeWorkRequest.Builder(GetBasicAnalyticsWorker::class.java).build()
            WorkManager.getInstance().enqueue(req)

            return WorkManager.getInstance().getWorkInfoByIdLiveData(req.id)
        }
    }

    /**
     * Holds the application context passed in by WorkManager; execute receives it as its argument.
     */
    var context : Context = appContext
    override fun doWork(): Result {
        return if(InstalyzerGetAnalyticsRequest().execute(this.context))
            Result.success() else Result.failure()
    }
}

/**
 * Casts the receiver to JSONObject to allow bracket indexing, and throws ClassCastException for
 * any other type.
 */
private operator fun Any.get(string: String): Any {
    return (this as JSONObject).get(string)
}
