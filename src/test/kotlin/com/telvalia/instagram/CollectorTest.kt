package com.telvalia.instagram

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import com.telvalia.instagram.helpers.CollectorHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.MetricHelper
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.instagram.requests.InstagramGetFollowerRequest
import com.telvalia.instagram.instagram.requests.InstagramGetFollowingRequest
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetFollowerArrayRequest
import com.telvalia.instagram.workers.GetBasicAnalyticsWorker
import com.telvalia.instagram.workers.GetFollowerWorker
import com.telvalia.instagram.workers.GetFollowingWorker
import com.telvalia.instagram.workers.GetMediaLikeWorker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StubServer
import java.io.File
import java.util.Base64

class CollectorTest : AppTest() {
    private val allFollowers = listOf("erin_e", "dave_d", "bob_builder", "alice_w")

    private fun stored(name: String) = LastUpdatedData.getJsonData(name, context, true)?.getJSONArray("data")
    private fun names(a: JSONArray?) = (0 until a!!.length()).map { a.getJSONObject(it).getString("username") }
    private fun names(l: List<JSONObject>) = l.map { it.getString("username") }.toSet()
    private fun uploads() = StubServer.state.followerUploadCount(StubServer.state.idOf("demo_user"))

    /** The cursor the stand-in hands out for the page starting at [offset]. */
    private fun cursor(offset: Int) = Base64.getUrlEncoder().withoutPadding().encodeToString("offset:$offset".toByteArray())

    private fun saveState(name: String, lastUrl: String) = LastUpdatedData.saveJsonData(name, JSONObject().put("last_url", lastUrl)
        .put("users", JSONArray().put(JSONObject().put("pk", "1").put("id", "1").put("username", "kept"))).toString(), context)

    private fun finish(work: LiveData<WorkInfo>): WorkInfo.State? {
        val observer = Observer<WorkInfo> {}
        work.observeForever(observer)
        waitFor { work.value?.state?.isFinished == true }
        work.removeObserver(observer)
        return work.value?.state
    }

    @Test
    fun collectorUploadsTheListsAndStoresTheAnalytics() {
        signIn()
        UserHelper.userInfo = null
        assertFalse(CollectorHelper.getUserInfo(context))
        UserHelper.loadUserData(context)
        assertTrue(CollectorHelper.getUserInfo(context))
        UserHelper.userInfo = null
        UserHelper.loadUserData(context)
        assertEquals("Demo User", UserHelper.userInfo!!.getString("full_name"))
        assertTrue(UserHelper.userInfo!!.getBoolean("ext_is_real"))

        assertTrue(CollectorHelper.getFollowerInfo(context))
        assertTrue(CollectorHelper.getFollowingInfo(context))
        assertEquals(1, uploads())
        val webFollowers = stored("followers")
        assertEquals(allFollowers, names(webFollowers))
        assertTrue(CollectorHelper.getBasicAnalytics(context))
        assertEquals(setOf("carol_c", "secure_user"), names(stored("not_followers")).toSet())
        assertEquals(setOf("dave_d", "erin_e"), names(stored("not_followings")).toSet())

        // MetricHelper on the stored lists: the web's followers carry "id", the backend's followings "_id"
        val followings = stored("followings")!!
        assertTrue(followings.getJSONObject(0).has("_id") && !webFollowers!!.getJSONObject(0).has("_id"))
        assertEquals(setOf("carol_c", "secure_user"), names(MetricHelper.getNotMyFollowers(webFollowers, followings)))
        assertEquals(setOf("dave_d", "erin_e"), names(MetricHelper.getNotMyFollowings(webFollowers, followings)))
        assertTrue(MetricHelper.getNotMyFollowers(null, followings).isEmpty())
        assertTrue(MetricHelper.getNotMyFollowings(webFollowers, null).isEmpty())

        // a lost follower whose profile no longer answers is stored as blocking
        StubServer.state.block("dave_d", "demo_user")
        assertTrue(CollectorHelper.getFollowerInfo(context))
        assertEquals(2, uploads())
        assertTrue(CollectorHelper.getBasicAnalytics(context))
        assertEquals(listOf("dave_d"), names(stored("lost_followers")))
        assertEquals(listOf("dave_d"), names(stored("users_blocked")))
    }

    @Test
    fun analyticsTakeAnAccountWithoutFollowersAndFailWhileTheBackendIsDown() {
        signIn("frank_f", "secret") // nobody follows frank_f
        assertTrue(CollectorHelper.getFollowerInfo(context))
        assertTrue(CollectorHelper.getFollowingInfo(context))
        assertTrue(CollectorHelper.getBasicAnalytics(context))
        assertEquals(0, stored("followers")!!.length())
        assertEquals(listOf("alice_w"), names(stored("followings")))
        StubServer.state.backendDown = true
        assertFalse(CollectorHelper.getBasicAnalytics(context))
    }

    @Test
    fun likersOfEachPopularMediaArePagedFromItsFirstPage() {
        signIn()
        val popular = JSONArray(listOf("DmoSunset05", "DmoCoffee01").map { JSONObject().put("media", JSONObject().put("shortcode", it)) })
        LastUpdatedData.saveJsonData("media_most_popular", popular.toString(), context)
        assertEquals(SUCCEEDED, finish(GetMediaLikeWorker.getMediaLike(isGlobal = false, isAll = true)))
        assertEquals(6, GetMediaLikeWorker.mainList.getJSONArray("DmoSunset05").length())
        assertEquals(3, GetMediaLikeWorker.mainList.getJSONArray("DmoCoffee01").length())
    }

    @Test
    fun workersReportTheirStateAndUploadGlobalLists() {
        signIn()
        assertEquals(FAILED, finish(GetBasicAnalyticsWorker.getAnalytics()))

        assertEquals(SUCCEEDED, finish(GetFollowerWorker.getFollowers(isGlobal = false)))
        assertNull(stored("followers"))
        assertEquals(0, uploads())
        assertEquals(SUCCEEDED, finish(GetFollowerWorker.getFollowers(isGlobal = true, isAll = true)))
        assertEquals(allFollowers, names(stored("followers")))
        assertEquals(1, uploads())
        GetFollowingWorker.getFollowings()
        idle()

        assertEquals(SUCCEEDED, finish(GetBasicAnalyticsWorker.getAnalytics()))
        // the backend's following list is the one page the worker uploaded
        assertEquals(listOf("secure_user", "carol_c", "bob_builder"), names(stored("followings")))
        assertEquals(setOf("carol_c", "secure_user"), names(stored("not_followers")).toSet())
    }

    @Test
    fun privateApiRequestsPageAllAndResumeOnlyAFreshState() {
        signIn()
        val me = StubServer.state.idOf("demo_user")
        val state = "followers_last_state"
        fun run() = InstagramGetFollowerRequest(context, me).let { it to it.getResultWithLastState() }

        val (first, all) = run()
        assertEquals(allFollowers, names(all))
        assertEquals(StubServer.state.idOf("erin_e"), all.getJSONObject(0).getString("id"))
        assertFalse(first.isInterrupted)
        assertEquals(allFollowers, names(stored("followers")))
        assertFalse(LastUpdatedData.isExistJsonData(state, context))

        // a state 2 hours old is dropped and paging restarts
        saveState(state, first.baseUrl + "max_id=" + cursor(3))
        File(context.getDir("data", Context.MODE_PRIVATE), state).setLastModified(System.currentTimeMillis() - 2 * 3600_000L)
        assertEquals(allFollowers, names(run().second))

        // a fresh state resumes from its cursor, keeping its users
        saveState(state, first.baseUrl + "max_id=" + cursor(3))
        assertEquals(listOf("kept", "alice_w"), names(run().second))
        assertFalse(LastUpdatedData.isExistJsonData(state, context))
        val following = InstagramGetFollowingRequest(context, me)
        saveState("followings_last_state", following.baseUrl + "max_id=" + cursor(3))
        assertEquals(listOf("kept", "alice_w"), names(following.getResultWithLastState()))

        // a state without a cursor is dropped too
        saveState(state, first.baseUrl + "max_id=null")
        assertEquals(allFollowers, names(run().second))

        // a failed page gives the last stored list and stays interrupted
        LastUpdatedData.saveJsonData("followers", """[{"username":"stored"}]""", context)
        StubServer.reset()
        val (failed, last) = run()
        assertTrue(failed.isInterrupted)
        assertEquals(listOf("stored"), names(last))
    }

    @Test
    fun webFollowerArrayPagesToTheEndOrReadsOnePage() {
        signIn()
        assertEquals(allFollowers, names(InstagramWebGetFollowerArrayRequest(context).execute(isAll = true)))
        assertEquals(allFollowers.take(3), names(InstagramWebGetFollowerArrayRequest(context).execute()))
        assertEquals(listOf("alice_w"), names(InstagramWebGetFollowerArrayRequest(context).execute(_after = cursor(3))))
        StubServer.reset() // the session is gone: the answer holds no list
        assertNull(InstagramWebGetFollowerArrayRequest(context).execute(isAll = true))
    }
}
