/*
 * Checks the main screen after sign-in and after data collection. Grid cells and their titles
 * follow the grid_item_keys and grid_item_titles arrays. Slider entries are read by binding a
 * fresh holder at a position, and stored lists come from LastUpdatedData. One test compares charts
 * and slider entries on later MainActivity starts with the stub backend's state. The other starts
 * collection with a pull gesture and with collectData, then checks stored list sizes, grid counts
 * and UserHelper's id sets, including after a follower is removed on the stub server.
 */
package com.telvalia.instagram

import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkManager
import com.github.mikephil.charting.charts.LineChart
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.views.MainGridItem
import com.telvalia.instagram.views.TopDataItem
import com.telvalia.instagram.views.TopSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.StubServer

class MainScreenTest : AppTest() {
    /**
     * Returns the grid cells in child order; each child is cast to MainGridItem, so a child of any
     * other type would throw.
     */
    private fun grid(main: MainActivity) = main.findViewById<GridLayout>(R.id.gridLayout).let { g -> (0 until g.childCount).map { g.getChildAt(it) as MainGridItem } }
    private fun count(main: MainActivity, key: String) = grid(main).first { it.dataName == key }.findViewById<TextView>(R.id.gridValueText).text.toString()
    /**
     * Creates and binds a new holder from the slider's own adapter instead of reading a laid-out
     * child, so any position can be read without scrolling; it returns that holder's section name.
     */
    private fun slide(main: MainActivity, position: Int): String {
        val adapter = main.findViewById<TopSlider>(R.id.topSlider).adapter as TopSlider.TopSlideAdapter
        val holder = adapter.createViewHolder(main.findViewById(R.id.topSlider), 0).also { adapter.bindViewHolder(it, position) }
        return holder.itemView.findViewById<TextView>(R.id.topListSectionNameText).text.toString()
    }
    /**
     * Throws when the name has no record, because the record is force-unwrapped.
     */
    private fun stored(name: String) = LastUpdatedData.getJsonData(name, context)!!.getJSONArray("data")

    @Test
    fun mainScreenShowsGridSliderMetricsAndSchedulesTheUpdater() {
        val main = next(signIn(), MainActivity::class.java)
        val res = context.resources
        assertEquals(res.getStringArray(R.array.grid_item_keys).toList(), grid(main).map { it.dataName })
        assertEquals(res.getStringArray(R.array.grid_item_titles).toList(),
            grid(main).map { it.findViewById<TextView>(R.id.gridSectionNameText).text.toString() })
        // On the first main screen the slider starts with the help entry at 0, followed by
        // Followers at 1.
        assertEquals("yardım", slide(main, 0))
        assertEquals("Followers", slide(main, 1))
        val top = main.findViewById<LinearLayout>(R.id.topDataContainer)
        assertEquals(listOf("followers", "followings"), (0 until top.childCount).map { (top.getChildAt(it) as TopDataItem).dataName })
        // Reaching the main screen enqueues the unique periodic work named periodicFollowersWork.
        assertTrue(WorkManager.getInstance().getWorkInfosForUniqueWork("periodicFollowersWork").get().isNotEmpty())

        main.collectData()
        idle()
        // a later main screen: charts from the backend's snapshots, no help entry from the third start on
        start(MainActivity::class.java)
        val third = start(MainActivity::class.java)
        // Reads the y values of a chart's first data set on the third screen.
        fun chart(id: Int) = third.findViewById<LineChart>(id).data!!.dataSets[0].values.map { it.y }
        // one point per follower list the backend holds (periodic runs add theirs)
        assertEquals(List(StubServer.state.followerUploadCount(StubServer.state.idOf("demo_user"))) { 4f }, chart(R.id.followersChart))
        // Only the last followings point is checked, and after collection it is 4.
        assertEquals(4f, chart(R.id.followingsChart).last())
        assertEquals("Followers", slide(third, 0))
        // The first top data item is followers, per the order checked above, and it shows 4.
        val topText = third.findViewById<LinearLayout>(R.id.topDataContainer).getChildAt(0).findViewById<TextView>(R.id.topDataValueText)
        assertEquals("4", topText.text.toString())

        // the first screen's slider, attached again, has the entries of now; detached, it stops scrolling
        val slider = main.findViewById<TopSlider>(R.id.topSlider)
        val parent = slider.parent as ViewGroup
        // After it is detached and attached again, the first screen's slider shows Followers at
        // position 0, as the later screens do.
        parent.removeView(slider)
        parent.addView(slider)
        assertEquals("Followers", slide(main, 0))
        // The animator is kept before detaching so it can still be checked once the view is
        // removed.
        val scrolling = slider.animator
        parent.removeView(slider)
        assertFalse(scrolling.isStarted)
    }

    @Test
    fun pullCollectsDataAndTheGridFollows() {
        val main = next(signIn(), MainActivity::class.java)
        // the pull: one move downwards from the top of the scroll view
        val pull = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0).apply { addBatch(10, 0f, 600f, 1f, 1f, 0) }
        main.findViewById<android.view.View>(R.id.scrollView).dispatchTouchEvent(pull)
        idle()
        // After collection the stub account has 4 followers, 4 followings and 5 media, 2 people
        // each in not_followers and not_followings, and no lost followers yet.
        assertEquals(4, stored("followers").length())
        assertEquals(4, stored("followings").length())
        assertEquals(5, stored("all_media").length())
        assertEquals("2", count(main, "not_followers"))
        assertEquals("2", count(main, "not_followings"))
        assertEquals("0", count(main, "lost_followers"))
        // carol_c is followed but does not follow back, while erin_e is a follower.
        assertTrue(UserHelper.followingIds.contains(StubServer.state.idOf("carol_c")))
        assertTrue(UserHelper.followerIds.contains(StubServer.state.idOf("erin_e")))
        assertFalse(UserHelper.followerIds.contains(StubServer.state.idOf("carol_c")))

        // dave_d stops following demo_user on the stub server, so the next collection must report
        // him as the one lost follower and drop him from followerIds.
        StubServer.state.unfollow("dave_d", "demo_user")
        main.collectData()
        idle()
        assertEquals("1", count(main, "lost_followers"))
        assertEquals("dave_d", stored("lost_followers").getJSONObject(0).getString("username"))
        assertFalse(UserHelper.followerIds.contains(StubServer.state.idOf("dave_d")))
    }
}
