/*
 * Runs the app's WorkManager jobs: login followed by loading the own profile, a one-off chain that
 * fetches followers, followings and basic analytics, and the same three fetches as separate
 * recurring jobs. Each job is a unique work name, so a repeated call either replaces the running
 * chain (one-off) or leaves the existing schedule alone (periodic). Results reach callers through
 * WorkInfo LiveData: the login path pushes outcomes into LoginActivity, and the fetch chain hands
 * its LiveData back to the caller.
 */
package com.telvalia.instagram.helpers

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telvalia.instagram.activities.LoginActivity
import com.telvalia.instagram.workers.GetBasicAnalyticsWorker
import com.telvalia.instagram.workers.GetFollowerWorker
import com.telvalia.instagram.workers.GetFollowingWorker
import com.telvalia.instagram.workers.GetMyProfileWorker
import com.telvalia.instagram.workers.LoginWorker
import java.util.concurrent.TimeUnit

class WorkerHelper {
    companion object{
        val TAG = "WorkerHelper";

        // Logs in, then loads the own profile; the activity is told about success or failure.
        fun loginInstagram(isTwoFactor: Boolean, twoFactorInfo: String, username: String, password: String, activity: LoginActivity) {

            // Input keys read by LoginWorker; twoFactorInfo goes under "result" and is passed even
            // when isTwoFactor is false.
            val data = Data.Builder()
                .putString("username", username)
                .putString("password", password)
                .putBoolean("two_factor", isTwoFactor)
                .putString("result", twoFactorInfo).build()
            // Clears any earlier login or profile job by tag before building new requests, so
            // observers below only ever see the new ids.
            WorkManager.getInstance().cancelAllWorkByTag("loginWork")
            WorkManager.getInstance().cancelAllWorkByTag("getUserWork")
            val loginWork = OneTimeWorkRequest.Builder(LoginWorker::class.java)
                .addTag("loginWork")
                .setInputData(data)
                .build()
            val getUserWork = OneTimeWorkRequest.Builder(GetMyProfileWorker::class.java)
                .addTag("getUserWork")
                .build()
            // Profile loading depends on login; if login fails, WorkManager marks the dependent
            // profile job failed too and it never runs.
            WorkManager.getInstance().beginUniqueWork("loginWork", ExistingWorkPolicy.REPLACE, loginWork)
                .then(getUserWork)
                .enqueue()


            // Observers are tied to the activity lifecycle, so callbacks stop once the activity is
            // destroyed.
            WorkManager.getInstance().getWorkInfoByIdLiveData(loginWork.id)
                .observe(activity, Observer {
                    // LiveData for a work id can emit null before the request is known; such
                    // emissions are ignored.
                    if (it == null) {
                        return@Observer
                    }
                    // Only terminal states matter; ENQUEUED, RUNNING and BLOCKED emissions fall
                    // through without action.
                    if (it.state == WorkInfo.State.SUCCEEDED) {
                        // Profile state is watched only after login succeeded, so OnSuccessLogin
                        // fires only when both steps succeeded.
                        WorkManager.getInstance().getWorkInfoByIdLiveData(getUserWork.id).observe(
                            activity,
                            Observer {
                                if (it == null) {
                                    return@Observer
                                }
                                if (it.state == WorkInfo.State.SUCCEEDED) {
                                    activity.OnSuccessLogin();
                                }
                                else if (it.state == WorkInfo.State.FAILED) {
                                    Log.e(TAG, it.state.toString())
                                    // outputData of the failed profile job is passed on so the
                                    // activity can read any error the worker set.
                                    activity.OnFailLogin(it.outputData);
                                }
                            }
                        )
                    } else if (it.state == WorkInfo.State.FAILED) {
                        Log.e(TAG, it.state.toString())
                        // A failed login reports its own outputData; the profile observer is never
                        // attached in this case.
                        activity.OnFailLogin(it.outputData);
                    }
                })
        }


        /**
         * Chains follower fetch, then following fetch, then analytics, all loading every entry via
         * "isAll" = true.
         */
        fun getFollowerAndFollowing(lifecycleOwner: LifecycleOwner): LiveData<WorkInfo> {
            val followerData: Data = Data.Builder()
                .putBoolean("isAll",true).build()
            val followerWorker = OneTimeWorkRequest.Builder(GetFollowerWorker::class.java)
                .setInputData(followerData)
                .build()

            val followingData: Data = Data.Builder()
                .putBoolean("isAll",true).build()
            val followingWorker = OneTimeWorkRequest.Builder(GetFollowingWorker::class.java)
                .setInputData(followingData)
                .addTag("followersAndFollowingWork")
                .build()

            val getAnalytics = OneTimeWorkRequest.Builder(GetBasicAnalyticsWorker::class.java)
                .addTag("getAnalyticsWork")
                .build()
            // REPLACE cancels a chain still running under this name and starts the new one.
            WorkManager.getInstance().beginUniqueWork("followersAndFollowingWork", ExistingWorkPolicy.REPLACE, followerWorker)
                .then(followingWorker)
                .then(getAnalytics)
                .enqueue()


            // Only the last step is exposed: it reaches SUCCEEDED only after all three ran, and
            // turns FAILED or CANCELLED if an earlier step does.
            return WorkManager.getInstance().getWorkInfoByIdLiveData(getAnalytics.id);
        }
        fun getFollowerAndFollowingPeriodic(lifecycleOwner: LifecycleOwner){
            val periodicFollowerData: Data = Data.Builder()
                .putBoolean("isAll",true).build()
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val periodicWorkRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder( GetFollowerWorker::class.java, 15, TimeUnit.MINUTES)
                .setInputData(periodicFollowerData)
                .addTag("periodicFollowersWork")
                .build()

            val periodicFollowingData: Data = Data.Builder()
                .putBoolean("isAll",true).build()
            val periodicFollowingWorkRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder( GetFollowingWorker::class.java, 15, TimeUnit.MINUTES)
                .setInputData(periodicFollowingData)
                .addTag("periodicFollowingsWork")
                .build()

            val periodicGetAnalyticsWorkRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder( GetBasicAnalyticsWorker::class.java, 15, TimeUnit.MINUTES)
                .addTag("periodicGetAnalyticsWork")
                .build()
            // KEEP leaves an already scheduled job untouched, so calling this again does not reset
            // timers; the three jobs are independent and run in no fixed order.
            WorkManager.getInstance().enqueueUniquePeriodicWork("periodicFollowersWork", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
            WorkManager.getInstance().enqueueUniquePeriodicWork("periodicFollowingsWork", ExistingPeriodicWorkPolicy.KEEP, periodicFollowingWorkRequest);
            WorkManager.getInstance().enqueueUniquePeriodicWork("periodicGetAnalyticsWork", ExistingPeriodicWorkPolicy.KEEP, periodicGetAnalyticsWorkRequest);
        }
        /**
         * Cancels every job of the app, including the periodic ones and any login chain.
         */
        fun cancelAllWorks(){
            WorkManager.getInstance().cancelAllWork();
        }
    }
}
