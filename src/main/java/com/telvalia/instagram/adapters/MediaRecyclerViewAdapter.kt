/*
 * Binds JSON media entries to grid cells, and each cell shows like and comment counts and a Glide
 * thumbnail. Each bound cell stores its JSON item in the view tag, so one shared click listener
 * can pass the tapped item on. Empty objects act as placeholders that clear a recycled cell and
 * disable its clicks.
 */
package com.telvalia.instagram.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.telvalia.instagram.R
import com.telvalia.instagram.fragments.OnListFragmentInteractionListener
import org.json.JSONObject

/**
 * [RecyclerView.Adapter] that shows media items as a grid and reports clicks to a [OnListFragmentInteractionListener].
 */
class MediaRecyclerViewAdapter(
    var mValues: ArrayList<JSONObject>,
    private val mListener: OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MediaRecyclerViewAdapter.ViewHolder>() {

    /**
     * One listener instance serves every cell. It reads the item from the view tag, which
     * onBindViewHolder sets just before attaching it.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->

            val item = v.tag as JSONObject

            Log.i("MediaItem", "trigger")
            mListener?.onListFragmentInteraction(item)

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.media_grid_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        // An empty object marks a placeholder row: a recycled holder drops the texts, image and
        // click target of its previous item.
        if (item.toString() == "{}") {
            holder.mLikeText.text = ""
            holder.mCommentText.text = ""
            Glide.with(holder.mPreviewImage).clear(holder.mPreviewImage)
            holder.mView.setOnClickListener(null)
            return
        }

        // An entry may hold its media fields under either media or node. If neither is present,
        // reading node throws a JSONException.
        val node: JSONObject = if (item.has("media"))
            item["media"] as JSONObject
        else
            item["node"] as JSONObject


        // For example, edge_media_preview_like {count: 12} shows 12. Each index step goes through
        // the Any.get extension below.
        holder.mLikeText.text = node["edge_media_preview_like"]["count"].toString()
        holder.mCommentText.text = node["edge_media_to_comment"]["count"].toString()

        Glide.with(holder.mPreviewImage).load(node["thumbnail_src"].toString()).into(holder.mPreviewImage)

        with(holder.mView) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mPreviewImage: ImageView = mView.findViewById(R.id.mediaPreviewImage)
        val mLikeText: TextView = mView.findViewById(R.id.mediaPreviewLike)
        val mCommentText: TextView = mView.findViewById(R.id.mediaPreviewComment)

        override fun toString(): String {
            return super.toString()
        }
    }
}

// Lets nested JSON values be read with index syntax, e.g. node["a"]["b"].
private operator fun Any.get(s: String): Any {
    // Throws ClassCastException if the receiver is not a JSONObject, and JSONException if the key
    // is missing.
    return (this as JSONObject).get(s)
}
