/*
 * Tests the people screens: person lists with follow and unfollow buttons, premium lists that
 * cover rows, the user's own profile with logout, another user's profile and the search field.
 * Screens are opened by tapping grid cells, through MainActivity.gotoPage or through the bottom
 * navigation. current reads the view of the nav host's primary fragment. Follow state is checked
 * both in UserHelper.followingIds and on StubServer.state, with waits because each change lands
 * later. The profile helper returns only once the profile screen shows the expected name.
 */
package com.telvalia.instagram

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.View.MeasureSpec
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.activities.SplashActivity
import com.telvalia.instagram.adapters.PersonRecyclerViewAdapter
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.views.MainGridItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

class PeopleTest : AppTest() {
    @Test
    fun personListFollowsUnfollowsAndOpensTheProfile() {
        val main = next(signIn(), MainActivity::class.java)
        main.collectData()
        idle()
        // Subscribing before the tap makes not_followers open the list instead of the subscription
        // dialog.
        InAppHelper.isSubscribed = true
        val grid = current(main).findViewById<GridLayout>(R.id.gridLayout)
        (0 until grid.childCount).map { grid.getChildAt(it) as MainGridItem }.first { it.dataName == "not_followers" }.performClick()
        idle()
        // Looks carol_c's row up again on each call, because the rows are read afresh after every
        // change.
        fun carol() = rows(main).first { text(it, R.id.personUsernameText) == "carol_c" }
        assertEquals("Carol Chen", text(carol(), R.id.personNameText))
        assertEquals(main.getString(R.string.btn_unfollow), text(carol(), R.id.listItemActionButton))

        // Unfollowing carol_c, whose id is 1005, removes her from followingIds and from the stub
        // server, and her button turns to Follow.
        carol().findViewById<Button>(R.id.listItemActionButton).performClick()
        waitFor { "1005" !in UserHelper.followingIds }
        assertFalse(StubServer.state.follows("demo_user", "carol_c"))
        assertEquals(main.getString(R.string.btn_follow), text(carol(), R.id.listItemActionButton))

        // A second press follows her again, so she returns to both sets and the button reads
        // Unfollow.
        carol().findViewById<Button>(R.id.listItemActionButton).performClick()
        waitFor { "1005" in UserHelper.followingIds }
        assertTrue(StubServer.state.follows("demo_user", "carol_c"))
        assertEquals(main.getString(R.string.btn_unfollow), text(carol(), R.id.listItemActionButton))

        carol().performClick()
        profile(main, "Carol Chen")
    }

    @Test
    fun premiumListsHideRowsUnlessTheRewardedFirstRowIsRevealed() {
        val main = next(signIn(), MainActivity::class.java)
        // Two people are saved directly under each premium list name, with no collection run.
        val people = """[{"_id":"1005","username":"carol_c","full_name":"Carol Chen","profile_pic_url":""},
            {"_id":"1006","username":"dave_d","full_name":"Dave Diaz","profile_pic_url":""}]"""
        for (name in listOf("users_view_profile", "users_most_liked")) {
            LastUpdatedData.saveJsonData(name, people, context)
            MainActivity.gotoPage(R.id.action_mainFragment_to_generalListFragment, bundle("title" to name, "data-name" to name))
            idle()
            val rows = rows(main)
            // users_most_liked leaves its first row uncovered, while users_view_profile uncovers
            // none, so open is -1 and no index matches.
            val open = if (name == "users_most_liked") 0 else -1
            rows.forEachIndexed { i, row ->
                assertEquals(if (i == open) View.VISIBLE else View.INVISIBLE, row.findViewById<View>(R.id.personItemContainer).visibility)
                assertEquals(if (i == open) View.GONE else View.VISIBLE, row.findViewById<View>(R.id.blurredImageView).visibility)
                if (i != open) {
                    row.performClick()
                    idle()
                    assertEquals(R.id.generalListFragment, main.navController().currentDestination!!.id)
                }
            }
            // Only the list with no open row is popped, so the loop ends on users_most_liked,
            // which the checks below use.
            if (open < 0) main.navController().popBackStack()
        }
        // a holder of a blurred row, used again for the opened row, shows it whole
        val list = current(main).findViewById<RecyclerView>(R.id.personList)
        val holder = list.adapter!!.createViewHolder(list, 0) as PersonRecyclerViewAdapter.ViewHolder
        (list.adapter as PersonRecyclerViewAdapter).apply { bindViewHolder(holder, 1); bindViewHolder(holder, 0) }
        assertEquals(View.VISIBLE, holder.mContainer.visibility)
        assertEquals(View.GONE, holder.mBlurredView.visibility)
        assertEquals(View.VISIBLE, holder.mActionButton.visibility)
        // The uncovered row leads to Carol Chen's profile.
        rows(main)[0].performClick()
        profile(main, "Carol Chen")
    }

    @Test
    fun ownProfileShowsDataAndLogsOut() {
        val main = next(signIn(), MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navProfile
        val v = profile(main, "Demo User")
        // The demo account shows 4 followers, 4 followings and 5 media.
        assertEquals("4", text(v, R.id.profileTotalFollowersValue))
        assertEquals("4", text(v, R.id.profileTotalFollowingsValue))
        assertEquals("5", text(v, R.id.profileTotalMediaValue))
        val grid = v.findViewById<RecyclerView>(R.id.profileMediaGrid)
        // lay gives the grid a 1080 by 1920 size so its items are bound.
        lay(grid)
        assertEquals(5, grid.adapter!!.itemCount)
        // The last page (has_next_page false) reached the end: no further page is being loaded.
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.profilePaginationProgress).visibility)

        assertTrue(LastUpdatedData.getJsonData("userData", context) != null)
        val button = v.findViewById<Button>(R.id.profileActionButton)
        assertEquals(main.getString(R.string.btn_logout), button.text.toString())
        // Logout asks for confirmation in a platform AlertDialog, and its positive button
        // confirms.
        button.performClick()
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming starts SplashActivity and clears the login, userInfo, cookies, followingIds
        // and the stored userData.
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(UserHelper.checkLogin(context))
        // nothing of the account stays in memory for the next one
        assertNull(UserHelper.getUserInfoSafe(context))
        assertNull(UserHelper.instaCookies)
        assertTrue(UserHelper.followingIds.isEmpty())
        assertNull(LastUpdatedData.getJsonData("userData", context))
    }

    @Test
    fun otherProfileFollowsAndUnfollows() {
        // carol_c is unfollowed before sign-in so that her profile first offers Follow.
        StubServer.state.unfollow("demo_user", "carol_c")
        val main = next(signIn(), MainActivity::class.java)
        MainActivity.gotoPage(R.id.profileFragment, bundle("username" to "carol_c"))
        val button = profile(main, "Carol Chen").findViewById<Button>(R.id.profileActionButton)
        val follow = main.getString(R.string.btn_follow)
        val unfollow = main.getString(R.string.btn_unfollow)
        assertEquals(follow, button.text.toString())
        button.performClick()
        // The button text changes only after the stub server answers, hence the waits.
        waitFor { button.text.toString() == unfollow }
        assertTrue(StubServer.state.follows("demo_user", "carol_c"))
        button.performClick()
        waitFor { button.text.toString() == follow }
        assertFalse(StubServer.state.follows("demo_user", "carol_c"))

        // a follow that ends after the profile was left is still recorded
        button.performClick()
        // The screen is left right after the tap, yet the follow must still reach followingIds and
        // the server.
        main.navController().popBackStack()
        waitFor { "1005" in UserHelper.followingIds }
        assertTrue(StubServer.state.follows("demo_user", "carol_c"))

        // a profile that can't be read is left with a message
        MainActivity.gotoPage(R.id.profileFragment, bundle("username" to "nobody_here"))
        // nobody_here cannot be read, so the app navigates away from the profile and shows the
        // "Opps..." toast.
        waitFor { main.navController().currentDestination!!.id != R.id.profileFragment }
        assertEquals("Opps...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchFindsAPersonAndOpensTheProfile() {
        val main = next(signIn(), MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navSearch
        idle()
        val search = current(main).findViewById<AutoCompleteTextView>(R.id.searchText)
        // Typing "car" gives one match, carol_c, whose row is built with the adapter's getView on
        // a throwaway parent.
        search.setText("car")
        waitFor { search.adapter.count > 0 }
        assertEquals(1, search.adapter.count)
        val row = search.adapter.getView(0, null, FrameLayout(main))
        assertEquals("carol_c", text(row, R.id.searchPersonUsernameText))
        // The item listener is called directly with a null parent and the built row.
        search.onItemClickListener.onItemClick(null, row, 0, 0)
        profile(main, "Carol Chen")
    }

    /**
     * Throws when the nav host has no primary fragment.
     */
    private fun current(main: MainActivity): View =
        (main.supportFragmentManager.findFragmentById(R.id.navFragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!.requireView()

    /**
     * Builds a Bundle of string extras from the pairs, where a later pair with the same key
     * replaces an earlier one.
     */
    private fun bundle(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Measures the view at exactly 1080 by 1920 px and lays it out, so a RecyclerView creates its
     * children.
     */
    private fun lay(v: View) {
        v.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 1920)
    }

    /** The rows of the shown person list, laid out so that holders exist. */
    private fun rows(main: MainActivity): List<View> {
        val list = current(main).findViewById<RecyclerView>(R.id.personList)
        lay(list)
        // Every adapter position must have a holder; a position beyond the laid-out area throws.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The profile screen once it shows the given name. */
    private fun profile(main: MainActivity, name: String): View {
        // Idles first, then waits on both the destination and the name, since the name can arrive
        // after navigation.
        idle()
        waitFor { main.navController().currentDestination!!.id == R.id.profileFragment && text(current(main), R.id.profileNameText) == name }
        assertEquals(R.id.profileFragment, main.navController().currentDestination!!.id)
        assertEquals(name, text(current(main), R.id.profileNameText))
        return current(main)
    }
}
