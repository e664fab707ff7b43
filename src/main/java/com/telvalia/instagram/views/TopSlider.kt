/*
 * Horizontal strip that scrolls by itself through a fixed list of entries built from string
 * resources, with an optional help entry in front. Each attach rebuilds the entries, gives them to
 * a new TopSlideAdapter and starts an endless animator that nudges the scroll one pixel per frame;
 * detach cancels it. The adapter reports an almost unlimited item count and maps positions back
 * onto the entries, so the strip can keep scrolling forward.
 */
package com.telvalia.instagram.views

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import org.json.JSONObject

class TopSlider(context: Context, attrs: AttributeSet?) :
    RecyclerView(context, attrs) {


    var topSliderAdapter: TopSlideAdapter? = null
    /**
     * Shared with the adapter by reference, so the adapter sees the delayed removal of the help
     * entry.
     */
    private val children: ArrayList<JSONObject> = ArrayList()
    /**
     * Set only in onAttachedToWindow; stop and start throw if called before the first attach.
     */
    lateinit var animator: ValueAnimator

    companion object {
        val TAG = "TopSlider"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Fixed left-to-right so the positive scrollBy always moves in the same visual direction.
        layoutDirection = LAYOUT_DIRECTION_LTR
        // A reattached slider starts again from its entries, not on top of the earlier ones.
        children.clear()
        val itemsData = resources.getStringArray(R.array.top_slide_item_keys)
        val topSliderTitles = resources.getStringArray(R.array.top_slide_item_titles)
        MainActivity.entryCounts?.let {
            // A help entry goes first only while the "main" entry count is below 3. It is dropped
            // after 60 s (1000 * 60 ms), unless a reattach has already replaced it.
            if (it.getInt("main") < 3) {
                val help = JSONObject().apply {
                    put("title", "yardım")
                    put("static-value", resources.getString(R.string.progress_desc))
                    // org.json drops a key that is put with null, so this entry has no dataname
                    // and the adapter binds null for it.
                    put("dataname", null)
                    children.add(this)
                }
                Handler().postDelayed({
                    if (children.remove(help)) topSliderAdapter?.notifyDataSetChanged()
                }, 1000 * 60)
            }
        }
        // Keys and titles are paired by index, so the title array needs at least as many items as
        // the key array.
        for (i in itemsData.indices) {
            JSONObject().apply {
                put("title", topSliderTitles[i])
                put("dataname", itemsData[i])
                children.add(this)
            }
        }
        topSliderAdapter = TopSlideAdapter(
            children
        )
        adapter = topSliderAdapter
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The animated value is never read. Each update frame just scrolls one pixel, so the speed
        // follows the frame rate.
        animator = ValueAnimator.ofFloat(0f, 100f).apply {
            addUpdateListener {
                scrollBy(1, 0)
            }
            duration = 5000
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            start()

        }
    }

    override fun onDetachedFromWindow() {
        // Started again by the next onAttachedToWindow.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    fun stop() {
        animator.pause()
    }

    fun start() = animator.resume()


    class TopSlideAdapter(_list: ArrayList<JSONObject>) :
        RecyclerView.Adapter<TopSliderItem>() {

        private var dataSet = _list

        override fun onViewDetachedFromWindow(holder: TopSliderItem) {
            holder.destroy()

            super.onViewDetachedFromWindow(holder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopSliderItem {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.top_slider_item, parent, false)
            return TopSliderItem(
                view
            )
        }

        override fun onBindViewHolder(holder: TopSliderItem, position: Int) {
            // Positions wrap onto the entries, so with 4 entries position 9 binds entry 1; an
            // empty list would divide by zero.
            val title = dataSet[position % dataSet.size].getString("title")
            val dataName =
                if (dataSet[position % dataSet.size].has("dataname")) dataSet[position % dataSet.size].getString(
                    "dataname"
                ) else null
            val staticVal =
                if (dataSet[position % dataSet.size].has("static-value")) dataSet[position % dataSet.size].getString(
                    "static-value"
                ) else null
            holder.setData(title, dataName, staticVal)
        }

        override fun getItemCount(): Int = Int.MAX_VALUE
    }
}
