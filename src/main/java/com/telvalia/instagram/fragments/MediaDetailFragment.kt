/*
 * Shows one media post passed in as a JSON string: a video, a carousel of images, or a single
 * image. onCreate parses the argument into mediaDetail. onActivityCreated reads the counts and
 * caption from its "media" or "node" object, then adds views to the content container, each sized
 * to the screen width and the item's height/width ratio. For a video it looks up the shortcode
 * through GetMediaDetail and, once that succeeds, swaps mediaDetail for the fetched data and loads
 * the video URL. The repost button sends the current mediaDetail onward to the repost edit screen.
 */
package com.telvalia.instagram.fragments

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import androidx.work.WorkInfo

import com.bumptech.glide.Glide
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.DisplayHelper
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.JsonHelper
import com.telvalia.instagram.workers.GetMediaDetail

import org.json.JSONArray
import org.json.JSONObject

private const val MEDIA_DETAIL_PARAM = "media-detail"
private const val ARG_PARAM2 = "param2"

// Field access on an untyped value that is expected to be a JSONObject
private operator fun Any.get(s: String): Any {
    // The cast throws if the receiver is not a JSONObject, and JSONObject.get throws if the key is
    // missing. That lets chains like node["a"]["b"] be written without casts, but a bad path fails
    // at runtime.
    return (this as JSONObject).get(s)
}

class MediaDetailFragment : Fragment() {
    /**
     * Stays null unless arguments are set, and later code reads it with !!, so the fragment has to
     * be created with the MEDIA_DETAIL_PARAM argument, as newInstance does.
     */
    var mediaDetail: JSONObject? = null
    var activeVideoView: VideoView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The argument must hold a JSON object string, because the JSONObject constructor
            // throws on anything else.
            mediaDetail = JSONObject(it.getString(MEDIA_DETAIL_PARAM))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_media_detail, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FirebaseHelper.logEvent(context!!, "fragment_media_detail")
        // A "media" key wins over "node", and the repost button and the item loop below use the
        // same order.
        val node = if(mediaDetail!!.has("media")) mediaDetail!!["media"] as JSONObject else mediaDetail!!["node"] as JSONObject
        requireView().findViewById<TextView>(R.id.mediaDetailLikeText).text = node["edge_media_preview_like"]["count"].toString()
        requireView().findViewById<TextView>(R.id.mediaDetailCommentText).text = node["edge_media_to_comment"]["count"].toString()
        // When there are no caption edges the caption is empty; otherwise it is the text of the
        // first edge's node.
        requireView().findViewById<TextView>(R.id.mediaDetailCaptionText).text = if((node["edge_media_to_caption"]["edges"] as JSONArray).length() > 0) (node["edge_media_to_caption"]["edges"] as JSONArray)[0]["node"]["text"] as String else ""

        val isVideo = node["is_video"] as Boolean
        if (isVideo) {
            // Height is divided by width to get the view height. For example, 1350 / 1080 gives
            // 1.25, so on a screen 1080 pixels wide the view becomes 1080 by 1350.
            val dimRatio = node.getJSONObject("dimensions").getInt("height") * 1.0f / node.getJSONObject("dimensions").getInt("width")

            activeVideoView = VideoView(context)
            val videoView = activeVideoView!!
            videoView.layoutParams = LinearLayout.LayoutParams(
                DisplayHelper.getDisplayMetrics(MainActivity.self!!).widthPixels,
                (DisplayHelper.getDisplayMetrics(MainActivity.self!!).widthPixels * dimRatio).toInt()
            )
            requireView().findViewById<LinearLayout>(R.id.mediaDetailContentContainer)!!
                .addView(videoView)

            val shortCode = node.getString("shortcode")
            // The view is the lifecycle owner, so updates stop after the view is destroyed. Only
            // the SUCCEEDED state does anything, and every other state is ignored.
            GetMediaDetail.getMediaDetail(shortCode).observe(viewLifecycleOwner, Observer { info ->
                if(info.state == WorkInfo.State.SUCCEEDED){
                    activity?.runOnUiThread {
                        // This relies on the worker having stored its result in mediaDetails under
                        // this same shortcode; if nothing is stored there, the !! throws.
                        val fetched = GetMediaDetail.mediaDetails[shortCode]!!
                        val videoUri = Uri.parse(fetched["video_url"] as String)
                        // This replaces mediaDetail with the fetched object under "media", which a
                        // recreated view and the repost button read first.
                        mediaDetail = JSONObject().put("media", JSONObject(fetched.toString()))
                        Log.i("MediaDetail", mediaDetail.toString())

                        val mediaController = MediaController(context)
                        mediaController.setAnchorView(videoView)

                        videoView.setMediaController(mediaController)

                        videoView.setVideoURI(videoUri)

                        videoView.seekTo(1)
                    }

                }
            })
        } else {
            // For a carousel, each sidecar edge becomes one image. Otherwise mediaDetail itself is
            // wrapped in a one-element list, so a single image goes through the same loop and must
            // carry a "media" or "node" key.
            val children = if(node.has("edge_sidecar_to_children")) {
                JsonHelper.jsonArrayToList(node["edge_sidecar_to_children"]["edges"] as JSONArray)
            } else {
                val bridge = JSONArray()
                bridge.put(mediaDetail)
                val bridgeList = JsonHelper.jsonArrayToList(bridge)
                Log.i("MediaDetail", "second")
                bridgeList
            }
            for (child in children) {
                val childNode = if(child.has("media")) child["media"] as JSONObject else child["node"] as JSONObject
                val iv = ImageView(context)
                val dimRatio = childNode.getJSONObject("dimensions")
                    .getInt("height") * 1.0f / childNode.getJSONObject("dimensions")
                    .getInt("width")
                iv.layoutParams = LinearLayout.LayoutParams(
                    DisplayHelper.getDisplayMetrics(MainActivity.self!!).widthPixels,
                    (DisplayHelper.getDisplayMetrics(MainActivity.self!!).widthPixels * dimRatio).toInt()
                )
                // Glide loads display_url into the view after this line returns, so the image can
                // appear after the view is already in the container.
                Glide.with(iv).load(childNode["display_url"].toString()).into(iv)
                requireView().findViewById<LinearLayout>(R.id.mediaDetailContentContainer)!!
                    .addView(iv)
                Log.i("MediaDetail", "${childNode["display_url"].toString()}    ${dimRatio}")
            }
        }

        requireView().findViewById<Button>(R.id.mediaDetailRepostButton)!!.setOnClickListener {
            // Data is picked in this order: the "media" object if present, the whole object if
            // there is no "node" key, and otherwise the "node" object.
            val data = if(mediaDetail!!.has("media")){
                mediaDetail!!["media"] as JSONObject
            }
            else if(!mediaDetail!!.has("node")){
                mediaDetail!!
            } else {
                mediaDetail!!["node"] as JSONObject
            }

            val bundle = Bundle();
            bundle.putString("json-data", data.toString())
            // Finds the navigation host in MainActivity.self by the navFragment id and reads the
            // label of its current destination; the !! throws if that fragment is not found.
            val currentLabel = MainActivity.self?.supportFragmentManager?.findFragmentById(R.id.navFragment)!!.view.let {
                Navigation.findNavController(
                    it!!
                ).currentDestination?.label
            }
            // The label decides which navigation action leads to the repost edit screen. A label
            // other than these two makes the click do nothing.
            if(currentLabel == "fragment_media_detail"){
                MainActivity.gotoPage(R.id.action_mediaDetailFragment_to_repostEditFragment, bundle,getString(R.string.title_repost_edit))
            }
            else if(currentLabel == "fragment_media_pager") {
                MainActivity.gotoPage(R.id.action_mediaPagerFragment_to_repostEditFragment, bundle,getString(R.string.title_repost_edit))
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(mediaDetailString: String) =
            MediaDetailFragment().apply {
                // The string is stored under MEDIA_DETAIL_PARAM, which is the key onCreate reads
                // back.
                arguments = Bundle().apply {
                    putString(MEDIA_DETAIL_PARAM,mediaDetailString)
                }
            }
    }
}
