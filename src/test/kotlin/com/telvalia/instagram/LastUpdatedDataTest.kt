/*
 * Tests the JSON store in LastUpdatedData and two views that read from it. Each check saves a
 * string under a name, reads the record back with getJsonData and looks at its "data" entry.
 * Arrays and objects come back in the shape they were saved in, and text that is not JSON gives no
 * record. Repeated reads return the same object until a new save, and an observer counts each save
 * until it is removed. The last two tests check that TopSliderItem follows dotted paths into
 * stored data, and that MainGridItem opens the subscription dialog or the list depending on
 * InAppHelper.isSubscribed.
 */
package com.telvalia.instagram

import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.activities.SplashActivity
import com.telvalia.instagram.fragments.SubscriptionFragment
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.views.MainGridItem
import com.telvalia.instagram.views.TopSliderItem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LastUpdatedDataTest : AppTest() {
    /**
     * save calls idle() before returning, so every check after a save, including the observer
     * count, runs once idle() has returned.
     */
    private fun save(name: String, json: String) = LastUpdatedData.saveJsonData(name, json, context).also { idle() }
    /**
     * The safe call gives null when getJsonData returns no record, so each assertNull below means
     * no record came back for that name.
     */
    private fun data(name: String, isArray: Boolean = false) = LastUpdatedData.getJsonData(name, context, isArray)?.get("data")

    @Test
    fun arrayNamesCacheAndObservers() {
        save("followers", "[{\"id\":\"1\"}]")
        assertTrue(data("followers") is JSONArray)
        // The same name given an object instead of an array reads back null, while "stats" keeps
        // an object and "list" keeps an array, so "followers" takes only an array.
        save("followers", "{\"id\":\"1\"}")
        assertNull(data("followers"))
        save("stats", "{\"a\":1}")
        assertTrue(data("stats") is JSONObject)
        save("list", "[{\"a\":1}]")
        assertEquals(1, (data("list") as JSONArray).length())
        // Text that does not parse reads back as null rather than throwing.
        save("broken", "not json")
        assertNull(data("broken"))

        val first = LastUpdatedData.getJsonData("stats", context)
        // Two reads with no save between them return the identical instance, so reads are served
        // from one cached object.
        assertSame(first, LastUpdatedData.getJsonData("stats", context))
        LastUpdatedData.removeJsonData("list", context)
        assertNull(data("list"))
        next(signIn(), MainActivity::class.java) // sets MainActivity.self
        var seen = 0
        // The callback ignores both arguments and only counts calls, so the next save must raise
        // seen to exactly 1.
        val observer = LastUpdatedData.observeJsonData("stats") { _, _ -> seen++ }
        save("stats", "{\"a\":2}")
        val second = LastUpdatedData.getJsonData("stats", context)!!
        // A new save puts a new object in place of the cached one rather than changing it, so the
        // old reference differs and the new one holds a = 2.
        assertNotSame(first, second)
        assertEquals(2, second.getJSONObject("data").getInt("a"))
        assertEquals(1, seen)
        LastUpdatedData.removeObserver("stats", observer)
        // After the observer is removed, a further save must leave the count at 1.
        save("stats", "{\"a\":3}")
        assertEquals(1, seen)
    }

    @Test
    fun topSliderItemWalksDottedPathsShowsArrayLengthsAndHidesMissingOnes() {
        next(signIn(), MainActivity::class.java)
        // Inflates a fresh top_slider_item for each path, binds it through setData and idles so
        // the value text is set before it is read.
        fun item(path: String): View {
            val view = LayoutInflater.from(context).inflate(R.layout.top_slider_item, null)
            TopSliderItem(view).setData("title", path)
            idle()
            return view
        }
        fun value(view: View) = view.findViewById<TextView>(R.id.topListValueText).text.toString()
        // The path walks userData, then edge_followed_by, then count; the signed-in account has 4
        // followers, so the text reads 4.
        val followedBy = item("userData.edge_followed_by.count")
        assertEquals("4", value(followedBy))
        save("followers", "[{\"id\":\"1\"},{\"id\":\"2\"}]")
        // A path that ends at an array shows its length, so two saved followers give 2.
        assertEquals("2", value(item("followers")))
        // A missing step in the path and an unknown name both hide the item with GONE instead of
        // showing an empty value.
        assertEquals(View.GONE, item("userData.edge_nothing.count").visibility)
        assertEquals(View.GONE, item("nothing").visibility)
        // a new save reaches the shown item
        save("userData", "{\"edge_followed_by\":{\"count\":7}}")
        assertEquals("7", value(followedBy))
    }

    @Test
    fun gridItemOpensSubscriptionForEmptyOrPremiumListsAndTheListForSubscribers() {
        start(SplashActivity::class.java) // sets the remote-config prices the dialog shows
        val main = next(signIn(), MainActivity::class.java)
        val grid = main.findViewById<GridLayout>(R.id.gridLayout)
        // Finds the cell by dataName rather than by position, so reordering the grid keys does not
        // break the test.
        fun tap(key: String) {
            (0 until grid.childCount).map { grid.getChildAt(it) as MainGridItem }.first { it.dataName == key }.performClick()
            idle()
        }
        // Null means no fragment with the tag "subscription" is in the fragment manager.
        fun dialog() = main.supportFragmentManager.findFragmentByTag("subscription") as SubscriptionFragment?
        main.collectData()
        idle()
        tap("lost_followers") // empty after a first collection
        assertTrue(dialog()!!.isAdded)
        // Dismissing and idling takes the fragment out, so the tag is free again before the second
        // tap.
        dialog()!!.dismiss(); idle()
        assertNull(dialog())
        tap("media_most_popular") // premium media list, not empty
        assertTrue(dialog()!!.isAdded)
        dialog()!!.dismiss(); idle()
        // Both taps made while unsubscribed leave navigation on mainFragment.
        assertEquals(R.id.mainFragment, main.navController().currentDestination!!.id)

        // Setting the flag directly makes the same premium tap skip the dialog and go to
        // mediaListFragment.
        InAppHelper.isSubscribed = true
        tap("media_most_popular")
        assertNull(dialog())
        assertEquals(R.id.mediaListFragment, main.navController().currentDestination!!.id)
    }
}
