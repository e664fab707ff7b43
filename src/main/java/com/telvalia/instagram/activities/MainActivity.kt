package com.telvalia.instagram.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.work.WorkInfo
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norrelia.waveview.WaveView
import com.telvalia.instagram.R
import com.telvalia.instagram.fragments.MainFragment
import com.telvalia.instagram.fragments.OnListFragmentInteractionListener
import com.telvalia.instagram.fragments.SearchFragment
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.helpers.WorkerHelper
import com.telvalia.instagram.workers.GetMediaLikeWorker
import com.telvalia.instagram.workers.GetMediaWorker
import org.json.JSONObject

/**
 * Hosts every screen after login in its navigation graph, reached from the bottom bar, and runs
 * the data collection that the main screen's pull starts.
 */
class MainActivity : AppCompatActivity(), OnListFragmentInteractionListener,
    MainFragment.OnFragmentInteractionListener, SearchFragment.OnFragmentInteractionListener {

    companion object {
        val TAG = "MainActivity"
        private const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

        var self: MainActivity? = null
        lateinit var rewardedAd: RewardedAd
        private var interstitialAd: InterstitialAd? = null

        /**
         * How often each screen was opened, kept across starts; "main" counts MainActivity.
         */
        var entryCounts: JSONObject? = null

        private var collectedCount = 0

        fun showRewardedAd(onRewarded: () -> Unit) {
            val activity = self ?: return
            rewardedAd.show(activity, object : RewardedAdCallback() {
                override fun onUserEarnedReward(reward: RewardItem) {
                    onRewarded()
                }
            })
        }

        /**
         * Shows a loaded interstitial with the given chance, e.g. 0.05 for one time in twenty.
         */
        fun showAd(chance: Double) {
            if (Math.random() < chance && interstitialAd?.isLoaded == true) interstitialAd?.show()
        }

        fun gotoPage(actionId: Int, bundle: Bundle, title: String? = null) {
            val activity = self ?: return
            activity.navController().navigate(actionId, bundle)
            if (title != null) activity.supportActionBar?.title = title
        }

        /**
         * Called from the collecting threads with the number of entries each page brought.
         */
        fun updateProgress(count: Int) {
            val activity = self ?: return
            activity.runOnUiThread {
                collectedCount += count
                activity.supportActionBar?.subtitle = collectedCount.toString()
            }
        }
    }

    private var isCollecting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        self = this
        countEntry()
        setContentView(R.layout.activity_main)

        interstitialAd = InterstitialAd(this).apply {
            adUnitId = AD_UNIT_ID
            loadAd(AdRequest.Builder().build())
        }
        rewardedAd = RewardedAd(this, AD_UNIT_ID)
        rewardedAd.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {})

        setPersonIds()

        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener { item ->
            val nav = navController()
            when (item.itemId) {
                R.id.navMain -> nav.popBackStack(R.id.mainFragment, false)
                R.id.navSearch -> nav.navigate(R.id.searchFragment)
                R.id.navReposts -> nav.navigate(R.id.repostFragment)
                R.id.navProfile -> nav.navigate(R.id.profileFragment, Bundle().apply {
                    putString("username", UserHelper.userInfo?.getString("username"))
                })
            }
            supportActionBar?.title = item.title
            true
        }
    }

    override fun onDestroy() {
        if (self === this) self = null
        super.onDestroy()
    }

    fun navController(): NavController =
        (supportFragmentManager.findFragmentById(R.id.navFragment) as NavHostFragment).navController

    private fun countEntry() {
        val counts = LastUpdatedData.getJsonData("entry_counts", this)?.getJSONObject("data") ?: JSONObject()
        counts.put("main", counts.optInt("main") + 1)
        LastUpdatedData.saveJsonData("entry_counts", counts.toString(), this)
        entryCounts = counts
    }

    /**
     * Follow buttons tell the truth only when these ids match the stored lists.
     */
    private fun setPersonIds() {
        LastUpdatedData.getJsonData("followings", this)?.let { UserHelper.setFollowingIds(it.getJSONArray("data")) }
        LastUpdatedData.getJsonData("followers", this)?.let { UserHelper.setFollowerIds(it.getJSONArray("data")) }
    }

    /**
     * Media first, so that the analytics see it; then followers, followings and analytics; then
     * the likers of the most popular media.
     */
    fun collectData() {
        if (isCollecting) return
        isCollecting = true
        collectedCount = 0
        showCollecting(true)
        whenFinished(GetMediaWorker.getMedia()) {
            whenFinished(WorkerHelper.getFollowerAndFollowing(this)) { state ->
                if (state == WorkInfo.State.SUCCEEDED) whenFinished(GetMediaLikeWorker.getMediaLike(isAll = true)) { endCollecting() }
                else endCollecting()
            }
        }
    }

    private fun whenFinished(work: LiveData<WorkInfo>, then: (WorkInfo.State) -> Unit) {
        work.observe(this, object : Observer<WorkInfo> {
            override fun onChanged(info: WorkInfo?) {
                if (info == null || !info.state.isFinished) return
                work.removeObserver(this)
                then(info.state)
            }
        })
    }

    private fun endCollecting() {
        isCollecting = false
        setPersonIds()
        showCollecting(false)
    }

    private fun showCollecting(show: Boolean) {
        findViewById<ProgressBar>(R.id.updateProgressBar).alpha = if (show) 1f else 0f
        findViewById<WaveView>(R.id.waveView).setFrequency(if (show) 6f else 2f)
        if (!show) supportActionBar?.subtitle = null
    }

    fun restart() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onListFragmentInteraction(item: JSONObject) {
        Log.i(TAG, "list item $item")
    }

    override fun onFragmentInteraction(uri: Uri) {
        Log.i(TAG, "fragment interaction $uri")
    }
}
