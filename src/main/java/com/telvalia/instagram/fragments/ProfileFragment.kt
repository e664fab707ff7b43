/*
 * Shows one user's profile, fetched by username: header counts, a three-column media grid that
 * loads more pages by cursor, and one action button that logs out, follows or unfollows.
 * onActivityCreated fetches the profile in a background coroutine. On the main thread, setInfo
 * then stores `profile` and `list`, fills the views, builds the grid with its paging listener and
 * calls setActionButton. Both `profile` and `list` are lateinit and set only in setInfo, so grid
 * taps, scrolling and button clicks all depend on it having run. Each loaded page replaces the
 * media object inside `profile` and appends its edges to `list`, which the grid adapter was given.
 */
package com.telvalia.instagram.fragments

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo

import com.bumptech.glide.Glide
import com.telvalia.instagram.getId
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.activities.SplashActivity
import com.telvalia.instagram.adapters.MediaRecyclerViewAdapter
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.JsonHelper
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetMediaArrayRequest
import com.telvalia.instagram.instagram.webrequests.InstagramWebGetProfileObjectRequest
import com.telvalia.instagram.workers.FollowActionWorker
import com.telvalia.instagram.workers.GetMediaWorker

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the list listener so the grid adapter, given `self`, reports taps back to
 * onListFragmentInteraction.
 */
class ProfileFragment : Fragment(), OnListFragmentInteractionListener, LifecycleOwner {
    /**
     * Read from the arguments in onCreate; the profile request uses it with `!!`, so the fragment
     * must be created with a "username" argument, as newInstance does.
     */
    private var username: String? = null
    private var param2: String? = null
    /**
     * The `user` object from the profile response; paging later swaps its
     * `edge_owner_to_timeline_media` entry for each newly loaded page.
     */
    lateinit var profile: JSONObject
    /**
     * Every media edge loaded so far, in grid order; positions in it are the positions sent to the
     * pager.
     */
    lateinit var list: ArrayList<JSONObject>
    /**
     * Lets nested lambdas and objects reach the fragment; inside `with(recyclerView)` below, a
     * plain `this` would be the RecyclerView.
     */
    var self: ProfileFragment? = this

    /**
     * For example, tapping the fourth cell sends position 3 plus every loaded item, including
     * pages appended by scrolling; indexOf gives -1 for an item not in `list`.
     */
    override fun onListFragmentInteraction(item: JSONObject) {
        Log.i("ProfileFragment", "trigger ${list.indexOf(item)}")

        val bundle = Bundle()
        // The list crosses to the pager as one JSON string, because a Bundle holds no JSONObject
        // values.
        bundle.putString("list", JsonHelper.listToJsonArray(list).toString())
        bundle.putInt("position", list.indexOf(item))
        MainActivity.gotoPage(R.id.action_profileFragment_to_mediaPagerFragment, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            username = it.getString("username")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The view is only inflated here; filling it waits for onActivityCreated and the network
        // answer.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // `context!!` throws if the fragment is no longer attached.
        FirebaseHelper.logEvent(context!!, "fragment_profile")

        val mview = requireView()
        val preloader = mview.findViewById<FrameLayout>(R.id.pagePreloader)
        // The preloader stays visible until setInfo hides it at its end; on failure the page is
        // popped instead.
        preloader.visibility = View.VISIBLE

        // The network request runs off the main thread. Both success and failure switch to
        // `Dispatchers.Main` before touching views; a failing `setInfo` is a failure too.
        GlobalScope.launch {
            try {
                // If the request yields null, `user` becomes null, setInfo's `!!` throws, and the
                // catch below shows the toast and pops; a missing "graphql" or "user" key throws
                // JSONException and ends the same way.
                val userObject = InstagramWebGetProfileObjectRequest(context!!, username!!).execute()
                val user = userObject?.getJSONObject("graphql")?.getJSONObject("user")
                withContext(Dispatchers.Main) {
                    setInfo(user)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // The catch runs on a background thread, so the toast and back-stack pop are
                // posted to the main dispatcher.
                GlobalScope.launch(Dispatchers.Main) {
                    // A view that was left before the answer came has nothing to show or pop.
                    if (view == null) return@launch
                    Toast.makeText(context, "Opps...", Toast.LENGTH_SHORT).show()
                    fragmentManager?.popBackStack()
                }
            }
        }
    }

    /**
     * getString and getJSONObject throw JSONException when a key is absent, which aborts setInfo
     * before the button is set and before the preloader is hidden.
     */
    @Throws(JSONException::class)
    internal fun setInfo(lastProfile: JSONObject?) {
        val mview = requireView()
        val profileImage = mview.findViewById<CircleImageView>(R.id.profileUserImage)
        val profileName = mview.findViewById<TextView>(R.id.profileNameText)
        val profileTotalFollowers = mview.findViewById<TextView>(R.id.profileTotalFollowersValue)
        val profileTotalFollowings = mview.findViewById<TextView>(R.id.profileTotalFollowingsValue)
        val profileTotalMedia = mview.findViewById<TextView>(R.id.profileTotalMediaValue)
        // `!!` turns a null profile into an exception that the caller's catch handles.
        profile = lastProfile!!

        Glide.with(mview.findViewById<CircleImageView>(R.id.profileUserImage)).load(profile.getString("profile_pic_url")).into(profileImage)
        profileName.text = profile.getString("full_name")
        // getString converts the numeric count to text, so each count is shown as it arrives.
        profileTotalFollowers.text = profile.getJSONObject("edge_followed_by").getString("count")
        profileTotalFollowings.text = profile.getJSONObject("edge_follow").getString("count")
        profileTotalMedia.text = profile.getJSONObject("edge_owner_to_timeline_media").getString("count")

        // The `is` check is false only when no view has that id, and then the grid and its paging
        // are skipped.
        if (mview.findViewById<RecyclerView>(R.id.profileMediaGrid) is RecyclerView){
            // Set the adapter
            with(mview.findViewById<RecyclerView>(R.id.profileMediaGrid)) {
                layoutManager = GridLayoutManager(self?.context, 3)
                val mediaObject = profile.getJSONObject("edge_owner_to_timeline_media")
                // `list` is rebuilt from the first page's edges on every setInfo call.
                list = JsonHelper.jsonArrayToList(mediaObject.getJSONArray("edges"))
                adapter = MediaRecyclerViewAdapter(
                        list,
                        self
                )

                // isLoading and isLastPage belong to this listener instance, so each new grid
                // starts paging afresh.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    var isLoading = false
                    var isLastPage = false

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val layoutManager = recyclerView.layoutManager as GridLayoutManager
                        // This returns -1 when no item is fully visible. With 12 items loaded the
                        // test is position > 5, so a load begins once position 6 or later is fully
                        // visible, about two rows of three before the end.
                        val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                        // Load the next page when the grid nears its end
                        if (!isLoading && !isLastPage && lastVisibleItemPosition > list.size - 7) {
                            loadMedia(recyclerView)
                        }
                    }

                    private fun loadMedia(view: RecyclerView) {
                        // isLoading is set before the last-page check, so every exit path below
                        // calls hideLoading to clear it.
                        showLoading()
                        // The cursor comes from the page stored last, read before the coroutine
                        // below replaces that page.
                        val page = profile.getJSONObject("edge_owner_to_timeline_media").getJSONObject("page_info").getString("end_cursor")
                        // Once has_next_page is false, isLastPage stays true and onScrolled stops
                        // loading for this grid.
                        isLastPage = !profile.getJSONObject("edge_owner_to_timeline_media").getJSONObject("page_info").getBoolean("has_next_page")

                        if (isLastPage) {
                            hideLoading()
                            return
                        }

                        GlobalScope.launch {
                            // execute runs in this background coroutine, and mediaObject is read
                            // only after it returns.
                            val medias = InstagramWebGetMediaArrayRequest(context, getId(profile)!!)
                            medias.execute(false, false, page)
                            launch(Dispatchers.Main) {
                                // A profile left meanwhile has no grid to extend.
                                if (self?.view == null) return@launch
                                // This replaces the stored media object with the new page, so the
                                // next call reads that page's `page_info` and cursor. Only the new
                                // page's edges are appended to `list`, on the thread that reads it.
                                profile.put("edge_owner_to_timeline_media", medias.mediaObject)
                                list.addAll(JsonHelper.jsonArrayToList(profile.getJSONObject("edge_owner_to_timeline_media").getJSONArray("edges")))
                                view.adapter?.notifyDataSetChanged()
                                hideLoading()
                            }
                        }

                        // The same id and cursor also go to GetMediaWorker; its WorkInfo updates
                        // are observed on the view lifecycle, so observation ends when the view is
                        // destroyed.
                        GetMediaWorker.getMediaWithPagination(profile.getString("id"), page).observe(self?.viewLifecycleOwner!!, Observer {
                            if (it.state.equals(WorkInfo.State.SUCCEEDED)){
                                return@Observer
                            }
                        })
                    }

                    fun showLoading(){
                        isLoading = true
                        // A layout without the progress bar is tolerated; requireView still throws
                        // if the fragment's view is gone.
                        if (requireView().findViewById<ProgressBar>(R.id.profilePaginationProgress) != null)
                            requireView().findViewById<ProgressBar>(R.id.profilePaginationProgress).visibility = View.VISIBLE
                    }

                    fun hideLoading(){
                        isLoading = false
                        if (requireView().findViewById<ProgressBar>(R.id.profilePaginationProgress) != null)
                            requireView().findViewById<ProgressBar>(R.id.profilePaginationProgress).visibility = View.INVISIBLE
                    }

                })
            }
        }

        // The button is set only after `profile` is stored, because it compares and follows by the
        // profile's id.
        setActionButton()

        val preloader = mview.findViewById<FrameLayout>(R.id.pagePreloader)
        preloader.visibility = View.GONE
    }

    /**
     * The state is chosen again on every call: own profile gives logout, an id missing from
     * followingIds gives follow, otherwise unfollow. This is why calling it again after a worker
     * succeeds flips the button.
     */
    internal fun setActionButton(){
        val mview = requireView()
        val userInfo = UserHelper.userInfo

        // With no userInfo, the left side is null and equals gives false, so the profile is
        // treated as another user's.
        if (userInfo?.getString("id").equals(profile.getString("id"))){
            mview.findViewById<Button>(R.id.profileActionButton).text = resources.getString(R.string.btn_logout)
            mview.findViewById<Button>(R.id.profileActionButton).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimaryDark3))
            mview.findViewById<Button>(R.id.profileActionButton).setTextColor(resources.getColor(R.color.textColorSecondary))

            mview.findViewById<Button>(R.id.profileActionButton).setOnClickListener {
                AlertDialog.Builder(self?.context)
                        .setTitle(resources.getString(R.string.title_logout))
                        .setMessage(resources.getString(R.string.ask_for_logout))
                        .setPositiveButton(resources.getString(R.string.yes)) { dialogInterface, i ->
                            UserHelper.logout(self?.context!!)
                            // The session is cleared, then splash starts and MainActivity
                            // finishes, so back navigation cannot return to this profile.
                            startActivity(Intent(self?.context, SplashActivity::class.java))
                            MainActivity.self?.finish()
                        }
                        .setNegativeButton(resources.getString(R.string.no)) { dialogInterface, i -> }
                        .show()
            }
        }
        else{

            // Membership is checked by getId(profile), while the follow request below sends the
            // "id" or "_id" field.
            if (!UserHelper.followingIds.contains(getId(profile))) {
                mview.findViewById<Button>(R.id.profileActionButton).text = resources.getString(R.string.btn_follow)
                mview.findViewById<Button>(R.id.profileActionButton).setOnClickListener {
                    // A profile without "id" is followed by "_id"; if neither key exists,
                    // getString throws inside the click handler.
                    var followId = "id"
                    if (!profile.has(followId))
                        followId = "_id"
                    // The observer is tied to MainActivity, not to this view, so it can fire after
                    // the view is gone; hence the view check before rebinding.
                    FollowActionWorker.follow(profile.getString(followId)).observe(MainActivity.self!!, Observer {
                        if (it.state.equals(WorkInfo.State.SUCCEEDED)){
                            // The contains check keeps a repeated success from adding the same id
                            // twice.
                            if (!UserHelper.followingIds.contains(getId(profile)))
                                UserHelper.followingIds.add(getId(profile) as String)
                            // This rebinds the button, switching its label and click handler to
                            // unfollow, while the profile is still shown.
                            if (view != null) setActionButton()
                        }
                    })
                }
            }
            else{
                mview.findViewById<Button>(R.id.profileActionButton).text = resources.getString(R.string.btn_unfollow)
                mview.findViewById<Button>(R.id.profileActionButton).backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.colorPrimaryDark3))
                mview.findViewById<Button>(R.id.profileActionButton).setTextColor(resources.getColor(R.color.textColorSecondary))

                mview.findViewById<Button>(R.id.profileActionButton).setOnClickListener {
                    var followId = "id"
                    if (!profile.has(followId))
                        followId = "_id"
                    FollowActionWorker.unfollow(profile.getString(followId)).observe(MainActivity.self!!, Observer {
                        if (it.state.equals(WorkInfo.State.SUCCEEDED)){
                            // Removing the id makes the next setActionButton call choose the
                            // follow state.
                            UserHelper.followingIds.remove(getId(profile) as String)
                            // This rebinds the button back to the follow state, while the
                            // profile is still shown.
                            if (view != null) setActionButton()
                        }
                    })
                }
            }
        }
    }

    /**
     * newInstance stores param1 under "username", the key onCreate reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                ProfileFragment().apply {
                    arguments = Bundle().apply {
                        putString("username", param1)
                        putString("param2", param2)
                    }
                }
    }
}
