/*
 * Covers the media screens: the most popular posts list, media details for carousels and videos,
 * and the profile grid that opens a pager. It also covers the repost list fed from a WebView pick
 * and the repost editor that saves media and shares it. Screens are reached through
 * MainActivity.gotoPage, the nav controller or the bottom navigation, and page() reads whichever
 * fragment the nav host shows. GetMediaDetail.getMediaDetail fetches a post by shortcode, and the
 * tests wait on lastMediaDetail to see each result. The send helper runs one repost from fetch to
 * share intent so the last test can compare types and captions.
 */
package com.telvalia.instagram

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.fragments.MediaDetailFragment
import com.telvalia.instagram.fragments.MediaPagerFragment
import com.telvalia.instagram.fragments.RepostEditFragment
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.UrlHelper
import com.telvalia.instagram.workers.GetMediaDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class MediaRepostTest : AppTest() {
    /**
     * Returns the nav host's primary fragment, and throws when none is set.
     */
    private fun page(main: MainActivity): Fragment =
        (main.supportFragmentManager.findFragmentById(R.id.navFragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment!!

    /**
     * Measures and lays out the list at 4000 by 4000 px so that a holder exists for position i,
     * then returns its item view; a position outside that area throws.
     */
    private fun row(list: RecyclerView, i: Int): View {
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 4000, 4000)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun mediaListOpensDetailsOfCarouselAndVideoAndTheirRepost() {
        val main = next(signIn(), MainActivity::class.java)
        main.collectData()
        idle()
        MainActivity.gotoPage(R.id.action_mainFragment_to_mediaListFragment,
            Bundle().apply { putString("title", "Most popular posts"); putString("data-name", "media_most_popular") })
        idle()
        val list = page(main).requireView().findViewById<RecyclerView>(R.id.mediaList)
        // The first most popular post has 6 likes and 2 comments.
        assertEquals("6", row(list, 0).text(R.id.mediaPreviewLike))
        assertEquals("2", row(list, 0).text(R.id.mediaPreviewComment))
        // Row 1 is a carousel, so its detail holds 3 children in the content container, one per
        // view.
        row(list, 1).performClick()
        idle()
        var v = page(main).requireView()
        assertEquals("fragment_media_detail", main.navController().currentDestination!!.label)
        assertEquals("4", v.text(R.id.mediaDetailLikeText))
        assertEquals("5", v.text(R.id.mediaDetailCommentText))
        assertEquals("Weekend trip, three views", v.text(R.id.mediaDetailCaptionText))
        assertEquals(3, v.findViewById<LinearLayout>(R.id.mediaDetailContentContainer).childCount)
        v.findViewById<View>(R.id.mediaDetailRepostButton).performClick()
        idle()
        // Repost from the detail opens RepostEditFragment with the caption filled in.
        assertTrue(page(main) is RepostEditFragment)
        assertEquals("Weekend trip, three views", page(main).requireView().text(R.id.captionEditText))

        // Pops back to mediaListFragment, keeping it since inclusive is false, before row 4, the
        // video, is opened.
        main.navController().popBackStack(R.id.mediaListFragment, false)
        idle()
        row(page(main).requireView().findViewById(R.id.mediaList), 4).performClick()
        idle()
        v = page(main).requireView()
        // The video URI is set after the screen shows, so the test waits for it before comparing
        // it with INSTA_URL plus video/<shortcode>.mp4.
        val video = v.findViewById<LinearLayout>(R.id.mediaDetailContentContainer).getChildAt(0) as VideoView
        waitFor { shadowOf(video).videoURIString != null }
        assertEquals(UrlHelper.INSTA_URL + "video/DmoSkate003.mp4", shadowOf(video).videoURIString)
        v.findViewById<View>(R.id.mediaDetailRepostButton).performClick()
        idle()
        assertEquals("First kickflip!", page(main).requireView().text(R.id.captionEditText))
        val width = page(main).requireView().findViewById<VideoView>(R.id.repostEditVideo).layoutParams.width
        // The expected width is 250 scaled by 1920/1080 and by density: 250 × 1920 = 480000,
        // divided by 1080f gives about 444.4, and at density 1.0 the truncated result is 444.
        assertEquals((250 * 1920 / 1080f * main.resources.displayMetrics.density).toInt(), width)
        // Popping the editor returns to the video detail, which still shows its caption.
        main.navController().popBackStack()
        idle()
        assertEquals("First kickflip!", page(main).requireView().text(R.id.mediaDetailCaptionText))
    }

    @Test
    fun ownProfileGridOpensPagerAtTheTappedPostWithRepost() {
        val main = next(signIn(), MainActivity::class.java)
        // Selecting navProfile opens the user's own profile; the grid gets its adapter only after
        // loading, hence the wait.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navProfile
        idle()
        val grid = page(main).requireView().findViewById<RecyclerView>(R.id.profileMediaGrid)
        waitFor { grid.adapter != null }
        // Tapping row 1 opens MediaPagerFragment at item 1.
        row(grid, 1).performClick()
        idle()
        val pager = (page(main) as MediaPagerFragment).requireView().findViewById<ViewPager>(R.id.mediaViewPager)
        assertEquals(1, pager.currentItem)
        // instantiateItem returns the page fragment for position 1, whose detail shows 2 likes.
        val detail = pager.adapter!!.instantiateItem(pager, 1) as MediaDetailFragment
        assertEquals("2", detail.requireView().text(R.id.mediaDetailLikeText))
        detail.requireView().findViewById<View>(R.id.mediaDetailRepostButton).performClick()
        idle()
        assertTrue(page(main) is RepostEditFragment)

        // two videos side by side, fetched together: each page plays its own
        val codes = listOf("DmoSkate003", "AliRun00002")
        // Each shortcode is fetched in turn, and the wait matches lastMediaDetail's shortcode so
        // the earlier result is not taken for the new one; each result is wrapped as a "node"
        // object inside the array passed as the pager's list.
        val videos = JSONArray(codes.map { GetMediaDetail.getMediaDetail(it); waitFor { GetMediaDetail.lastMediaDetail?.getString("shortcode") == it }
            JSONObject().put("node", GetMediaDetail.lastMediaDetail) })
        // The pager receives the list as a JSON string and starts at position 0.
        main.navController().navigate(R.id.mediaPagerFragment, Bundle().apply { putString("list", videos.toString()); putInt("position", 0) })
        idle()
        val videoPager = page(main).requireView().findViewById<ViewPager>(R.id.mediaViewPager)
        // Each page must load its own video URL, so a page playing another page's video fails the
        // check.
        codes.forEachIndexed { i, code ->
            val detailPage = videoPager.adapter!!.instantiateItem(videoPager, i) as MediaDetailFragment
            val video = detailPage.requireView().findViewById<LinearLayout>(R.id.mediaDetailContentContainer).getChildAt(0) as VideoView
            waitFor { shadowOf(video).videoURIString != null }
            assertEquals(UrlHelper.INSTA_URL + "video/$code.mp4", shadowOf(video).videoURIString)
        }
    }

    @Test
    fun repostPickedInWebViewIsListedOpenedAndRemoved() {
        val main = next(signIn(), MainActivity::class.java)
        // The repost tab starts empty, so the blank-list help text is visible.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navReposts
        idle()
        var v = page(main).requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.helpTextBlankList).visibility)
        // The select button shows the WebView and its close button and loads INSTA_URL.
        v.findViewById<View>(R.id.selectRepostButton).performClick()
        val web = v.findViewById<WebView>(R.id.repostWebView)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.closeWebViewButton).visibility)
        assertEquals(UrlHelper.INSTA_URL, shadowOf(web).lastLoadedUrl)
        // Calling onPageFinished with a post URL makes the add button store DmoSunset05, as the
        // next assertions show.
        shadowOf(web).webViewClient.onPageFinished(web, UrlHelper.INSTA_URL + "p/DmoSunset05/")
        v.findViewById<View>(R.id.addRepostButton).performClick()
        // The test waits until the reposts record exists; by then the WebView is INVISIBLE and the
        // picked post is stored first.
        waitFor { LastUpdatedData.getJsonData("reposts", context) != null }
        assertEquals(View.INVISIBLE, web.visibility)
        assertEquals("DmoSunset05", LastUpdatedData.getJsonData("reposts", context)!!.getJSONArray("data").getJSONObject(0).getString("shortcode"))
        var item = row(v.findViewById(R.id.repostMediaList), 0)
        assertEquals("Sunset at the pier", item.text(R.id.repostCaptionText))
        // Once the list has an item, the help text turns INVISIBLE.
        assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.helpTextBlankList).visibility)
        item.performClick()
        idle()
        assertEquals("Sunset at the pier", (page(main) as RepostEditFragment).requireView().text(R.id.captionEditText))
        GetMediaDetail.getMediaDetail("DmoCoffee01", true) // a repost added meanwhile
        waitFor { LastUpdatedData.getJsonData("reposts", context)!!.getJSONArray("data").length() == 2 }

        main.navController().popBackStack()
        idle()
        // After returning, exactly one observer is registered for reposts, so reopening the list
        // does not add a second one.
        assertEquals(1, LastUpdatedData.observerList["reposts"]!!.size)
        v = page(main).requireView()
        // The repost added later, Morning coffee, is listed first.
        assertEquals("Morning coffee", row(v.findViewById(R.id.repostMediaList), 0).text(R.id.repostCaptionText))
        // Each press on the first row's bottom_wrapper removes that row. Two presses empty the
        // list, bring the help text back and leave an empty stored array, not a missing record.
        repeat(2) {
            row(v.findViewById(R.id.repostMediaList), 0).findViewById<View>(R.id.bottom_wrapper).performClick()
            idle()
        }
        assertEquals(0, v.findViewById<RecyclerView>(R.id.repostMediaList).adapter!!.itemCount)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.helpTextBlankList).visibility)
        assertEquals(0, LastUpdatedData.getJsonData("reposts", context)!!.getJSONArray("data").length())
    }

    /**
     * Fetches a post, opens the repost editor with it, presses send and returns the SEND intent
     * wrapped in the chooser. lastMediaDetail is cleared first so that the wait sees only this
     * fetch.
     */
    private fun send(main: MainActivity, code: String, file: String): Intent {
        GetMediaDetail.lastMediaDetail = null
        GetMediaDetail.getMediaDetail(code)
        waitFor { GetMediaDetail.lastMediaDetail != null }
        main.navController().navigate(R.id.repostEditFragment, Bundle().apply { putString("json-data", GetMediaDetail.lastMediaDetail.toString()) })
        idle()
        val dst = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "instalyzer/$file")
        // The target file is deleted first, so a non-empty file afterwards shows that this send
        // wrote it.
        dst.delete()
        // Drains every activity started so far, so the next one read after sending is the chooser.
        while (shadowOf(main).nextStartedActivity != null) Unit // the permission request
        page(main).requireView().findViewById<View>(R.id.sendRepostButton).performClick()
        main.navController().popBackStack() // the screen is left before the media is saved
        // peek waits without taking the chooser off the queue, so it can still be read below.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(dst.length() > 0)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a SEND intent whose stream is the file URI of the saved media.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(Uri.fromFile(dst), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        return share
    }

    @Test
    fun repostEditCopiesCaptionSavesMediaAndShares() {
        val main = next(signIn(), MainActivity::class.java)
        // Reads the text of the first clipboard item, where sending leaves the caption.
        fun clip() = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("image/*", send(main, "DmoSunset05", "repost.jpg").type)
        assertEquals("Sunset at the pier", clip())
        assertEquals("video/*", send(main, "DmoSkate003", "repost.mp4").type)
        assertEquals("First kickflip!", clip())
    }
}
