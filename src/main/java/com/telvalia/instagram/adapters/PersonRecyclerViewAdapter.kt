/*
 * Binds a list of person JSON records into rows showing full name, username, avatar and a follow
 * or unfollow button. A row stays hidden behind a blurred snapshot of itself while the adapter is
 * blurred, unless its JSON carries the "__except_blur" key. Follow actions go through
 * FollowActionWorker, whose WorkInfo LiveData is observed on MainActivity.self. When the work
 * succeeds, the shared UserHelper.followingIds set is updated and every row is rebound. With
 * openWithAds, the first row can be unlocked through a rewarded ad, or right away when no ad is
 * loaded. Unlocking writes the flag into the JSON object itself, so later binds and clicks treat
 * that row as shown.
 */
package com.telvalia.instagram.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo

import com.bumptech.glide.Glide
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.fragments.OnListFragmentInteractionListener
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.UserHelper
import com.telvalia.instagram.workers.FollowActionWorker

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.fragment_person.view.*

import org.json.JSONObject

/**
 * mValues is used by reference, so the flags written into its JSON objects and its replaced
 * elements are seen by whoever else holds the list. Because blurred defaults to true, rows are
 * hidden unless they are flagged.
 */
class PersonRecyclerViewAdapter(
    val mValues: ArrayList<JSONObject>,
    private val mListener: OnListFragmentInteractionListener?,
    private val hideActionButton: Boolean = false,
    private val blurred: Boolean = true,
    private val openWithAds: Boolean = false
) :
    RecyclerView.Adapter<PersonRecyclerViewAdapter.ViewHolder>() {

    /**
     * The item comes from the view tag set at the end of onBindViewHolder. Clicks reach mListener
     * only when the adapter is not blurred or the item is flagged.
     */
    private val mOnClickListener: View.OnClickListener =
        View.OnClickListener { v ->
            val item = v.tag as JSONObject
            val itemIsException = item.has("__except_blur")
            Log.i("mOnClickListener", "setted")
            if (!blurred || itemIsException) {
                //     Notify the active callbacks interface (the activity, if the
                //     fragment is attached to one) that an item has been selected.
                mListener?.onListFragmentInteraction(item)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_person, parent, false)
        return ViewHolder(view)
    }

    /**
     * Example: with blurred = true and no flag, preventShow is true, so the container and action
     * button are invisible and the blur overlay is shown. With the flag present, all of them are
     * visible.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        val itemIsException = item.has("__except_blur")

        val preventShow = blurred && !itemIsException

        // Holders are reused, so a shown row is made visible again and loses the blur overlay.
        holder.mContainer.visibility = if (preventShow) View.INVISIBLE else View.VISIBLE
        if (!preventShow) holder.mBlurredView.visibility = View.GONE

        // The ad button is hidden on every bind, so a reused holder never keeps it from an earlier
        // row; only the first row may show it again below.
        holder.mOpenWithAdButton.visibility = View.GONE

        // JSONObject.get throws JSONException when a key is missing, so each record must have
        // full_name, username and profile_pic_url.
        holder.mNameView.text = item.get("full_name").toString()
        holder.mUsernameView.text = item.get("username").toString()

        Glide.with(holder.mImageView).load(item.get("profile_pic_url").toString())
            .into(holder.mImageView)

        holder.mActionButton.visibility = if (hideActionButton || preventShow) View.INVISIBLE else View.VISIBLE

        // Membership of the item's id in the shared followingIds set decides whether the button is
        // styled as unfollow or as follow.
        if (UserHelper.followingIds.contains(getId(item))) {
            holder.mActionButton.apply {
                setBackgroundResource(R.drawable.bg_red_btn)
                setTextColor(resources.getColor(R.color.colorPrimary4))
                text = resources.getString(R.string.btn_unfollow)
                setOnClickListener {
                    val action = FollowActionWorker.unfollow(getId(item)!!)
                    // MainActivity.self must be non-null when the button is clicked, or the !!
                    // throws. The observer reacts only to the SUCCEEDED state.
                    action.observe(MainActivity.self!!, Observer { status: WorkInfo ->
                        if (status.state == WorkInfo.State.SUCCEEDED) {
                            // After the id is removed, notifyDataSetChanged rebinds every row, so
                            // this button switches to the follow style.
                            UserHelper.followingIds.remove(getId(item)!!)
                            mValues[position] = item
                            notifyDataSetChanged()

                        }
                    })
                }
            }
        } else if (!UserHelper.followingIds.contains(getId(item))) {
            holder.mActionButton.apply {
                setBackgroundResource(R.drawable.bg_green_btn)
                setTextColor(resources.getColor(R.color.textColorGreen))
                text = resources.getString(R.string.btn_follow)
                setOnClickListener {
                    // The id sent to the worker is read from "id" if present, otherwise from
                    // "_id". getString throws if neither key exists.
                    val action =
                        FollowActionWorker.follow(if (item.has("id")) item.getString("id") else item.getString("_id"))

                    action.observe(MainActivity.self!!, Observer { status: WorkInfo ->
                        if (status.state == WorkInfo.State.SUCCEEDED) {
                            // The check keeps the id from being added twice if it was added in the
                            // meantime.
                            if (!UserHelper.followingIds.contains(getId(item))) {
                                UserHelper.followingIds.add(getId(item)!!)
                            }

                            mValues[position] = item
                            notifyDataSetChanged()
                        }
                    })
                }
            }
        }

        if(preventShow) {
            holder.mBlurredView.visibility = View.VISIBLE

            // The blur runs 100 ms after binding, capturing the container as drawn at that moment,
            // with radius 8 and sampling 6, into the overlay image.
            holder.mBlurredView.postDelayed(
                    {
                        Blurry.with(holder.mContainer.context)
                            .radius(8)
                            .sampling(6)
                            .capture(holder.mContainer)
                            .into(holder.mBlurredView)
                    }, 100
            )

            // Only the first row of an ad-enabled list gets the unlock button, and only while a
            // rewarded ad is loaded. The reward callback flags the item and reveals the views
            // directly, without notifying the adapter.
            if(openWithAds && position == 0 && MainActivity.rewardedAd.isLoaded) {
                holder.mOpenWithAdButton.visibility = View.VISIBLE

                holder.mOpenWithAdButton.setOnClickListener {
                    MainActivity.showRewardedAd {
                        item.put("__except_blur", true)
                        Log.i("showRewardedAd", "item opened")
                        holder.mBlurredView.visibility = View.GONE
                        holder.mOpenWithAdButton.visibility = View.GONE
                        holder.mContainer.visibility = View.VISIBLE
                    }
                }
            }

            else if(openWithAds && position == 0) {
                // With no ad loaded, the first row is unlocked at once, and the flag keeps it
                // shown on later binds.
                item.put("__except_blur", true)
                Log.i("showRewardedAd", "item opened")
                holder.mBlurredView.visibility = View.GONE
                holder.mOpenWithAdButton.visibility = View.GONE
                holder.mContainer.visibility = View.VISIBLE
            }
        }

        // The tag holds the item for mOnClickListener. The shared listener is set again on every
        // bind.
        with(holder.mView) {
            tag = item
            Log.i("Person Item", "setted")
            setOnClickListener(mOnClickListener)
        }

    }

    override fun getItemCount(): Int = mValues.size

    /**
     * The views are looked up once per inflated row and reused on every bind of this holder.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mNameView: TextView = mView.personNameText
        val mImageView: ImageView = mView.imageView
        val mUsernameView: TextView = mView.personUsernameText
        var mActionButton: Button = mView.listItemActionButton
        var mContainer: RelativeLayout = mView.personItemContainer
        var mBlurredView: ImageView = mView.blurredImageView
        var mOpenWithAdButton: Button = mView.openWithAdButton

        override fun toString(): String {
            // Appends the shown name to the default holder text, which helps when logging holders.
            return super.toString() + " '" + mNameView.text + "'"
        }
    }
}
