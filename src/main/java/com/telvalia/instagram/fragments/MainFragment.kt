/*
 * Builds the main dashboard screen and drives its pull-to-refresh gesture. Once the activity
 * exists, it logs an analytics event and attaches an overscroll listener to the scroll view. That
 * listener animates a wave view and a progress bar found through the parent fragment's activity,
 * and it asks MainActivity to collect data once the pull is deep enough. It then fills a grid with
 * one item per configured key, draws follower and following charts whenever the chart worker
 * succeeds, and schedules periodic follower work. The host context must implement
 * OnFragmentInteractionListener, and the companion keeps the most recently created instance in
 * self.
 */
package com.telvalia.instagram.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.WorkInfo

import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.ChartsHelper
import com.telvalia.instagram.helpers.FirebaseHelper
import com.telvalia.instagram.helpers.WorkerHelper
import com.telvalia.instagram.views.MainGridItem
import com.telvalia.instagram.views.TopDataItem
import com.telvalia.instagram.views.TouchableScrollView
import com.telvalia.instagram.workers.GetBasicChartsWorker
import com.norrelia.waveview.WaveView

import kotlin.math.max
import kotlin.math.min

import me.everything.android.ui.overscroll.IOverScrollDecor
import me.everything.android.ui.overscroll.IOverScrollUpdateListener
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MainFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MainFragment : Fragment(), LifecycleOwner {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Grid items keyed by data key, filled in setGridItems; a duplicate key replaces the earlier
     * map entry, though both views are still added to the layout.
     */
    private val gridItems: HashMap<String, MainGridItem> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Publishes this instance through the companion; onDetach does not reset it.
        self = this
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FirebaseHelper.logEvent(context!!, "fragment_main")
        // Requires the view from onCreateView, so view!! throws if it is called before the view
        // exists.
        OverScrollDecoratorHelper.setUpOverScroll(view!!.findViewById<TouchableScrollView>(R.id.scrollView)).setOverScrollUpdateListener(object : IOverScrollUpdateListener {
            // Frequency is at least 2 and rises by offset/30, and phase shift is at most -0.05.
            // Alpha is (offset-80)/50 clamped to 0..1, so offset 105 gives 0.5, and any offset of
            // 130 or more gives 1, which triggers collectData on every update while held there.
            override fun onOverScrollUpdate(decor: IOverScrollDecor?, state: Int, offset: Float) {
                (parentFragment?.activity?.findViewById<WaveView>(R.id.waveView))?.setFrequency(max(2F, offset / 30F))
                (parentFragment?.activity?.findViewById<WaveView>(R.id.waveView))?.setPhaseShift(min(-0.05F, -offset / 500F))
                (parentFragment?.activity?.findViewById<ProgressBar>(R.id.updateProgressBar))?.setAlpha(max(0F, min(1F, (offset - 80) / 50)))
                // The !! throws when there is no parent fragment or no progress bar; the catch
                // only prints the trace.
                try {
                    // Pulling far enough to make the progress bar fully visible triggers a refresh
                    if ((parentFragment?.activity?.findViewById<ProgressBar>(R.id.updateProgressBar))!!.alpha >= 1) {
                        MainActivity.self?.collectData()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

            }
        })
        setGridItems()
        setMetrics()
        setUpdater()
    }

    private fun setUpdater() {
        // Passes this fragment to WorkerHelper, which sets up the periodic follower and following
        // work.
        WorkerHelper.getFollowerAndFollowingPeriodic(this)
    }

    private fun setGridItems() {
        // The three arrays are read in parallel by the length of keys, so a shorter titles or
        // types array throws an index error.
        val keys = resources.getStringArray(R.array.grid_item_keys)
        val titles = resources.getStringArray(R.array.grid_item_titles)
        val types = resources.getStringArray(R.array.grid_item_types)
        for (i in 0 until keys.count()) {
            val item = MainGridItem(
                    context = context,
                    _sectionName = titles[i],
                    _dataName = keys[i],
                    type = types[i]
            )
            val params = GridLayout.LayoutParams()
            params.width = 0
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Margins are in pixels, not dp.
            params.setMargins(5, 5, 5, 5);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
            item.layoutParams = params;

            gridItems[keys[i]] = item
            view!!.findViewById<GridLayout>(R.id.gridLayout).addView(item)
        }
    }

    private fun setMetrics() {
        // The observer is bound to the view lifecycle, and the chart data comes from the worker's
        // static chartData rather than from WorkInfo output, so charts draw only on SUCCEEDED with
        // non-null data.
        GetBasicChartsWorker.getCharts().observe(viewLifecycleOwner, Observer {
            val charts = GetBasicChartsWorker.chartData
            if (it?.state == WorkInfo.State.SUCCEEDED && charts != null) {
                ChartsHelper.setChart(charts.getJSONArray("followers"), requireView().findViewById(R.id.followersChart), getString(R.string.title_followers))
                ChartsHelper.setChart(charts.getJSONArray("followings"), requireView().findViewById(R.id.followingsChart), getString(R.string.title_followings))
            }
        })
        // Each call appends a new pair of items, followers first and then followings.
        val topData = requireView().findViewById<LinearLayout>(R.id.topDataContainer)
        topData.addView(TopDataItem(context, getString(R.string.title_followers), "followers"))
        topData.addView(TopDataItem(context, getString(R.string.title_followings), "followings"))
    }

    private fun setAnalyticMetrics(result: JSONObject) {
    }

    /**
     * Logs the id and reports every item as handled by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Log.i(MainActivity.TAG, item?.itemId.toString())
        return when (item?.itemId) {
            else -> {
                true
            }
        }
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attachment fail with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                MainFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }

        val TAG = "MainFragment"
        var self: MainFragment? = null
        /**
         * Reads the default display's metrics and returns the width in pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            val metrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metrics)

            return metrics.widthPixels
        }
    }
}

/**
 * Casts the receiver to JSONObject, so any other type throws ClassCastException, and
 * JSONObject.get throws JSONException for a missing key.
 */
private operator fun Any.get(s: String): Any {
    return (this as JSONObject)[s]
}
