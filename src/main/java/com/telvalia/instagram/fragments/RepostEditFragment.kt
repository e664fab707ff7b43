/*
 * Shows one post, given as JSON in the fragment arguments, so its caption can be edited and its
 * media reshared through the system share sheet. onCreate parses the "json-data" argument into
 * jsonData, and onActivityCreated reads that object to show either a video or an image, fill the
 * caption and wire the send button. A click copies the edited caption to the clipboard, saves the
 * media into an "instalyzer" folder under the public DCIM directory, and opens a chooser with a
 * file Uri. Video goes through PRDownloader callbacks and images through a blocking Glide download
 * in a coroutine; both report failures with a toast on MainActivity.self.
 */
package com.telvalia.instagram.fragments

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.FirebaseHelper

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class RepostEditFragment : Fragment() {
    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Set only in onCreate, and only when arguments is non-null; without arguments, the first read
     * in onActivityCreated throws UninitializedPropertyAccessException. The keys read are
     * is_video, dimensions, video_url, display_url and edge_media_to_caption.
     */
    private lateinit var jsonData: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            // A malformed JSON string throws JSONException here, so the fragment fails during
            // onCreate rather than later.
            jsonData = JSONObject(it.getString("json-data"))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_repost_edit, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FirebaseHelper.logEvent(context!!, "fragment_repost_edit")

        // This request is made each time the view is set up, with request code 1, the same code
        // used again below when the DCIM folder or file cannot be created.
        ActivityCompat.requestPermissions(
            MainActivity.self!!,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            1
        )

        // Lets the caption text scroll inside the EditText itself, which the two touch listeners
        // below depend on.
        requireView().findViewById<EditText>(R.id.captionEditText).movementMethod = ScrollingMovementMethod()

        // Any touch on the outer scroll view lets it intercept gestures again; returning false
        // leaves the event to its normal handling.
        requireView().findViewById<NestedScrollView>(R.id.repostEditScrollView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.captionEditText).parent.requestDisallowInterceptTouchEvent(false)
                return false
            }
        })

        // Touching the caption asks its parent not to intercept, so a drag scrolls the caption
        // text instead of the outer NestedScrollView until the next touch outside it.
        requireView().findViewById<EditText>(R.id.captionEditText).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                requireView().findViewById<EditText>(R.id.captionEditText).parent.requestDisallowInterceptTouchEvent(true)
                return false
            }
        })

        // The flag chooses which of the two media views stays; the other is set to GONE so it
        // takes no space.
        if (jsonData.getBoolean("is_video")) {
            requireView().findViewById<ImageView>(R.id.repostEditImage).visibility = View.GONE
            // Width over height: 1920 by 1080 gives 1.78, a portrait 1080 by 1350 gives 0.8.
            val sizeRatio = jsonData.getJSONObject("dimensions").getInt("width") * 1.0f / jsonData.getJSONObject("dimensions").getInt("height")
            val videoView = requireView().findViewById<VideoView>(R.id.repostEditVideo)

            // The cast requires the video view's parent to be a FrameLayout, otherwise it throws
            // ClassCastException. Only the width is changed; the height stays as the layout
            // defines it.
            val layoutParams = videoView.layoutParams as FrameLayout.LayoutParams
            // 250 dp scaled by the ratio. A density of 3.0 with ratio 1 gives 750 px.
            layoutParams.width = (250 * sizeRatio * resources.displayMetrics.density).toInt()
            videoView.layoutParams = layoutParams
            // Read only for the log line below.
            val height = layoutParams.height

            Log.i("EditFragment", "sizeRatio $sizeRatio $height  ${requireView().findViewById<VideoView>(R.id.repostEditVideo).measuredWidth}   ${layoutParams.width}")

            val videoUri = Uri.parse(jsonData.getString("video_url"))
            val mediaController = MediaController(context)
            mediaController.setAnchorView(requireView().findViewById<VideoView>(R.id.repostEditVideo))
            requireView().findViewById<VideoView>(R.id.repostEditVideo).setMediaController(mediaController)
            requireView().findViewById<VideoView>(R.id.repostEditVideo).setVideoURI(videoUri)
            // Seeking to 1 ms without calling start() leaves the video paused; playback is started
            // from the media controller.
            requireView().findViewById<VideoView>(R.id.repostEditVideo).seekTo(1)
        } else {
            requireView().findViewById<VideoView>(R.id.repostEditVideo).visibility = View.GONE
            // The request is tied to the ImageView, and display_url is read through the file's
            // private get operator.
            Glide.with(requireView().findViewById<ImageView>(R.id.repostEditImage)).load(jsonData["display_url"].toString()).into(requireView().findViewById<ImageView>(R.id.repostEditImage))
        }

        var caption = ""
        // Each step goes through the get operator at the end of the file, so a missing key throws
        // JSONException. Only the first edge is used: edges [{"node":{"text":"hi"}}] gives "hi",
        // and an empty array leaves the caption "".
        if ((jsonData["edge_media_to_caption"]["edges"] as JSONArray).length() > 0) {
            caption = (jsonData["edge_media_to_caption"]["edges"] as JSONArray)[0]["node"]["text"] as String
        }

        requireView().findViewById<EditText>(R.id.captionEditText).setText(caption)

        // The caption is not read here; each share method reads the EditText when it runs, so the
        // text as edited at click time is what gets copied.
        requireView().findViewById<Button>(R.id.sendRepostButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (jsonData.getBoolean("is_video")) {
                    createInstagramVideoIntent("video/*", jsonData["video_url"].toString())
                } else {
                    createInstagramImageIntent("image/*", jsonData["display_url"].toString())
                }
            }
        })
    }

    /**
     * The share intent carries only the file, so the caption reaches the user only through the
     * clipboard. The media is saved as DCIM/instalyzer/repost.mp4, and the chooser opens only
     * after the download callback confirms the file.
     */
    private fun createInstagramVideoIntent(type: String, mediaPath: String) {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = android.content.ClipData.newPlainText("caption", requireView().findViewById<EditText>(
                R.id.captionEditText
        ).text)
        clipboard.setPrimaryClip(clip)

        // The share starts from the activity, which stays when this screen is left meanwhile.
        val hostContext = requireContext()
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val dstFolder = File(path, "instalyzer")

        // If the folder cannot be created, the permission is requested again and the method
        // returns, with no share and no toast.
        if (!dstFolder.exists()) {
            val folderCreated = dstFolder.mkdirs()
            Log.i("dstFolder", folderCreated.toString())
            if (!folderCreated) {
                ActivityCompat.requestPermissions(
                    MainActivity.self!!,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
                return
            }
        }

        // start returns at once; everything after this happens in the listener callbacks.
        PRDownloader.download(mediaPath, dstFolder.absolutePath, "repost.mp4")
                .build()
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        val newFile = File(dstFolder, "repost.mp4")

                        // A completed download with no file on disk ends silently, without the
                        // error toast.
                        if (!(newFile).exists()){
                            return
                        }

                        val builder = StrictMode.VmPolicy.Builder()
                        StrictMode.setVmPolicy(builder.build())

                        val share = Intent(Intent.ACTION_SEND)
                        share.type = type
                        val media = Uri.fromFile(newFile)
                        share.putExtra(Intent.EXTRA_STREAM, media)
                        hostContext.startActivity(Intent.createChooser(share, "Share to"))
                    }

                    // A failure shares nothing and says so.
                    override fun onError(error: com.downloader.Error?) {
                        showSaveError()
                    }
                })
    }


    /**
     * Glide downloads the full-size image into its own cache and returns that cached File, which
     * is then copied byte for byte to DCIM/instalyzer/repost.jpg before the chooser opens.
     */
    private fun createInstagramImageIntent(type: String, mediaPath: String) {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = android.content.ClipData.newPlainText("caption", requireView().findViewById<EditText>(
                R.id.captionEditText
        ).text)
        clipboard.setPrimaryClip(clip)

        // Glide's blocking get() is rejected on the main thread, so this work runs in GlobalScope.
        // That scope is not tied to this fragment, so it uses the activity taken here, which
        // stays when this screen is left meanwhile.
        val hostContext = requireContext()
        // Runs on a background dispatcher, which is why showSaveError posts its toast to the UI
        // thread.
        GlobalScope.launch {
            try {
                // SIZE_ORIGINAL asks for the unscaled source. get() blocks until the download
                // finishes and throws ExecutionException if loading fails.
                val src = Glide.with(hostContext).load(mediaPath).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                val path =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val dstFolder = File(path, "instalyzer")

                if (!dstFolder.exists()) {
                    val folderCreated = dstFolder.mkdirs()
                    Log.i("dstFolder", folderCreated.toString())
                    if (!folderCreated) {
                        ActivityCompat.requestPermissions(
                            MainActivity.self!!,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1
                        )
                        return@launch
                    }
                }

                val dst = File(dstFolder, "repost.jpg")
                // An existing repost.jpg is kept and overwritten below, because FileOutputStream
                // truncates it when opened.
                if (!dst.exists()) {
                    val fileCreated = dst.createNewFile()
                    if (!fileCreated) {
                        ActivityCompat.requestPermissions(
                            MainActivity.self!!,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1
                        )
                        return@launch
                    }
                }

                // Both are nullable so the finally block can close whichever stream was opened
                // before a failure.
                var from: InputStream? = null
                var to: OutputStream? = null
                try {
                    from = BufferedInputStream(FileInputStream(src))
                    to = BufferedOutputStream(FileOutputStream(dst))

                    // The copy uses a 1024-byte buffer and stops when read returns -1 at the end
                    // of the stream. A 2500-byte file takes reads of 1024, 1024 and 452 bytes,
                    // then -1.
                    val buf = ByteArray(1024)
                    var len = from.read(buf)

                    while (len > 0) {
                        to.write(buf, 0, len)
                        len = from.read(buf)
                    }
                    to.flush()
                } finally {
                    // Each stream is closed in its own try, so an error while closing the input
                    // still lets the output be closed and flushed to disk.
                    try {
                        from?.close()
                    } catch (ignore: IOException) {
                        ignore.printStackTrace()
                    }
                    try {
                        to?.close()
                    } catch (ignore: IOException) {
                        ignore.printStackTrace()
                    }
                }

                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())

                val share = Intent(Intent.ACTION_SEND)
                share.type = type
                val media = Uri.fromFile(dst)
                share.putExtra(Intent.EXTRA_STREAM, media)
                hostContext.startActivity(Intent.createChooser(share, "Share to"))
            } catch (e: InterruptedException) {
                e.printStackTrace()
                showSaveError()
            } catch (e: ExecutionException) {
                e.printStackTrace()
                showSaveError()
            } catch (e: IOException) {
                e.printStackTrace()
                showSaveError()
            }
        }
    }

    /** Tells the user that the media could not be saved, so nothing is shared. */
    private fun showSaveError() {
        // Uses MainActivity.self rather than the fragment's context, so the toast can still appear
        // after this fragment is detached; if self is null, nothing is shown.
        MainActivity.self?.let { main -> main.runOnUiThread { Toast.makeText(main, R.string.error, Toast.LENGTH_SHORT).show() } }
    }

    /**
     * The host must implement OnListFragmentInteractionListener; attaching to any other context
     * throws RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException((context.toString() +
                    " must implement OnFragmentInteractionListener"))
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the field keeps the fragment from holding its host activity after detach.
        listener = null
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment RepostEditFragment.
         */
        // TODO: Rename and change types and number of parameters
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            RepostEditFragment().apply {
                // The bundle becomes the fragment's arguments, which onCreate reads back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}

/**
 * Casts the receiver to JSONObject and looks up the key, so lookups can be chained like
 * jsonData["a"]["b"]. A receiver that is not a JSONObject throws ClassCastException, and a missing
 * key throws JSONException.
 */
private operator fun Any.get(s: String): Any = (this as JSONObject)[s]
