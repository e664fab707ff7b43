/*
 * Fetches the current user's chart data from the charts endpoint as background WorkManager work
 * and keeps the charts object in a shared companion field. Callers start the job through getCharts
 * and watch the returned LiveData. Once it reports success, chartData holds the new charts; on
 * failure the field keeps whatever it held before, null at first.
 */
package com.telvalia.instagram.workers

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.github.kittinunf.fuel.httpGet
import com.telvalia.instagram.helpers.Deserializer
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.helpers.UserHelper
import org.json.JSONObject

class GetBasicChartsWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    companion object {
        val TAG = "GetBasicChartsWorker"
        /**
         * Written on the worker thread and read by callers only after the LiveData reports
         * success.
         */
        var chartData: JSONObject? = null

        fun getCharts(): LiveData<WorkInfo> {
            val getChartRequest = OneTimeWorkRequest.Builder(GetBasicChartsWorker::class.java)
                    .build()
            WorkManager.getInstance().enqueue(getChartRequest)
            return WorkManager.getInstance().getWorkInfoByIdLiveData(getChartRequest.id)
        }
    }

    override fun doWork(): Result {
        val response = UrlHelper.BASIC_CHARTS_URL
                .httpGet(listOf("userId" to UserHelper.userInfo!!.getString("id")))
                .responseObject(Deserializer())
        // The first component of the deserialized result is the parsed body. A false status field
        // ends the job as failure without touching chartData.
        if (response.third.component1()!!.getBoolean("status")) {
            // Reads data.charts through the file's Any.get operator, because the first lookup
            // returns an untyped value.
            chartData = response.third.component1()!!["data"]["charts"] as JSONObject
            return Result.success()
        }
        return Result.failure()
    }
}

// Lets an untyped JSON value be indexed like a JSONObject.
private operator fun Any.get(key: String): Any {
    return (this as JSONObject).get(key)
}
