/*
 * Shows stored repost items in a RecyclerView: each row gets the caption, owner's username and
 * image from a media JSON object, plus a swipe-revealed button that deletes the matching entry
 * from the saved "reposts" data. onBindViewHolder fills the row and wires its swipe state. A
 * SwipeListener writes a Boolean under R.integer.swipe_closed, and the shared click listener reads
 * that tag so a row click reaches mListener only while the row counts as closed. The holder keeps
 * its latest listener, so each rebind swaps it instead of adding another. Nested keys are read
 * through the private Any.get helper at the bottom.
 */
package com.telvalia.instagram.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.daimajia.swipe.SwipeLayout
import com.telvalia.instagram.R
import com.telvalia.instagram.fragments.OnListFragmentInteractionListener
import com.telvalia.instagram.getId
import com.telvalia.instagram.helpers.LastUpdatedData
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * [RecyclerView.Adapter] that displays reposted media items with a swipe-to-remove action.
 */
class RepostRecyclerViewAdapter(
        var mValues: ArrayList<JSONObject>,
        private val mListener: OnListFragmentInteractionListener?) : RecyclerView.Adapter<RepostRecyclerViewAdapter.ViewHolder>() {

    /**
     * One listener is shared by every row; the bound item travels in the view's tag, set at the
     * end of onBindViewHolder, so the listener needs no position.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as JSONObject
            // Only react to clicks while the swipe layout is closed
            if ((v.getTag(R.integer.swipe_closed) as Boolean)) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener?.onListFragmentInteraction(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.repost_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        try {
            // The caption is the text of the first caption edge; if any key is missing or edges is
            // empty, a call throws and the catch below leaves the caption blank, e.g. edges = []
            // gives "".
            holder.mCaptionsView.text = (item.get("edge_media_to_caption").get("edges") as JSONArray).get(0).get("node").get("text") as String
        } catch (e: Exception) {
            holder.mCaptionsView.text = ""
        }
        // Unlike the caption, a missing owner or username is not caught here, and the exception
        // leaves this method.
        holder.mUsernameView.text = item.get("owner").get("username").toString()

        Glide
                .with(holder.mImageView)
                .load(item.get("display_url").toString())
                .into(holder.mImageView)

        // Each bind resets the row to closed, since a recycled holder may still carry false from
        // the item it showed before.
        holder.mSwipeLayout.setTag(R.integer.swipe_closed, true)
        holder.mSwipeLayout.showMode = SwipeLayout.ShowMode.PullOut
        holder.mSwipeLayout.addDrag(SwipeLayout.DragEdge.Left, holder.mSwipeLayout.findViewById(R.id.bottom_wrapper))

        // One listener per holder: the one of an earlier bind goes.
        holder.mSwipeListener?.let { holder.mSwipeLayout.removeSwipeListener(it) }
        holder.mSwipeListener = object : SwipeLayout.SwipeListener {
            override fun onClose(layout: SwipeLayout) {
                // Mark as closed only after a short delay so the closing gesture isn't taken as a
                // click, on the main thread and only if the row wasn't opened again meanwhile.
                GlobalScope.launch(Dispatchers.Main) {
                    // Example: a swipe closes at t=0 and the tag turns true at about t=300 ms, so
                    // a tap landing within those 300 ms still reads false.
                    delay(300)
                    // If the row was opened again during the wait, onStartOpen has already stored
                    // false, and this check keeps it that way.
                    if (holder.mSwipeLayout.openStatus == SwipeLayout.Status.Close)
                        holder.mSwipeLayout.setTag(R.integer.swipe_closed, true)
                }
            }

            override fun onStartOpen(layout: SwipeLayout) {
                holder.mSwipeLayout.setTag(R.integer.swipe_closed, false)
            }

            override fun onOpen(layout: SwipeLayout) {
                holder.mSwipeLayout.setTag(R.integer.swipe_closed, false)
            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            }

            override fun onStartClose(layout: SwipeLayout) {

            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {

            }
        }
        holder.mSwipeLayout.addSwipeListener(holder.mSwipeListener)

        holder.mRemoveButton.setOnClickListener {
            // Works on the persisted "reposts" JSON, not on mValues; when getJsonData yields null
            // it returns without saving anything.
            val jsonDataArray = LastUpdatedData.getJsonData("reposts", holder.mRemoveButton.context)
                    ?.getJSONArray("data") ?: return@setOnClickListener
            for (i in 0 until jsonDataArray.length()) {
                val singleJsonData = jsonDataArray.get(i) as JSONObject
                // Rows are matched by getId, and only the first match is removed; the break also
                // stops the loop before it reaches the indexes that shifted after remove(i).
                if (singleJsonData.getId() == item.getId()) {
                    jsonDataArray.remove(i)
                    break
                }
            }
            // The whole array is written back as a string, replacing the stored "reposts" data,
            // even when no entry matched.
            LastUpdatedData.saveJsonData("reposts", jsonDataArray.toString(), holder.mRemoveButton.context)
        }

        with(holder.mView) {
            // The shared click listener gets the item back from this tag.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Looked up as a CircleImageView but held through its ImageView type.
         */
        val mImageView: ImageView = mView.findViewById<CircleImageView>(R.id.repostMediaIcon)
        val mUsernameView: TextView = mView.findViewById(R.id.repostPersonUsernameText)
        val mCaptionsView: TextView = mView.findViewById(R.id.repostCaptionText)
        val mSwipeLayout: SwipeLayout = mView.findViewById(R.id.swipeLayout)
        /**
         * This is the same view that onBindViewHolder registers as the left drag view.
         */
        val mRemoveButton: ImageButton = mView.findViewById(R.id.bottom_wrapper)
        /** The swipe listener of the latest bind. */
        var mSwipeListener: SwipeLayout.SwipeListener? = null


        override fun toString(): String {
            return super.toString() + " '" + mUsernameView.text + "'"
        }
    }
}

/**
 * Casts the receiver to JSONObject so chained calls like item.get("owner").get("username") work on
 * untyped results; a receiver that isn't a JSONObject throws ClassCastException.
 */
private fun Any.get(key: String): Any {
    return (this as JSONObject).get(key)
}
