/*
 * Grid tile that shows a titled count of entries from one named JSON data set held by
 * LastUpdatedData, and opens the matching list page when tapped. Construction inflates the layout,
 * reads the cached data, and registers an observer that rereads it on every update. The observer
 * is removed when the view leaves the window. A tap either shows the subscription dialog or goes
 * to a person or media list, depending on subscription state, the loaded list and the list type.
 */
package com.telvalia.instagram.views

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.fragments.SubscriptionFragment
import com.telvalia.instagram.helpers.InAppHelper
import com.telvalia.instagram.helpers.LastUpdatedData
import com.telvalia.instagram.helpers.SubscriberHelper
import org.json.JSONArray

class MainGridItem(
    context: Context?,
    _sectionName: String,
    _dataName: String,
    type: String,
) :
    ConstraintLayout(
        context
    ) {
    /**
     * Kept so onDetachedFromWindow can unregister the same callback that init registered.
     */
    var observer: ((String, Any) -> Unit)? = null
    var list: JSONArray? = null
    var dataName: String
    var sectionName: String
    var listType: String

    companion object {
        /**
         * Compared against listType in openList to pick the destination page.
         */
        val TYPE_PERSON = "1"
        val TYPE_MEDIA = "2"
        val TAG = "MainGridItem"
    }

    init {
        dataName = _dataName
        sectionName = _sectionName
        listType = type
        inflate(context, R.layout.item_grid, this)
        val sectionNameText = findViewById<TextView>(R.id.gridSectionNameText)
        sectionNameText.text = sectionName
        grabData()
        observer = LastUpdatedData.observeJsonData(dataName) { _, _ ->
            run {
                grabData()
            }
        }
        setOnClickListener {
            openList()
        }
    }

    fun openList() {
        MainActivity.showAd(0.05)
        Log.i(TAG, "touch up")
        var isSubscribed = InAppHelper.isSubscribed

        // Unsubscribed users get the dialog when there is no data, or when a media tile's dataName
        // is a premium field. For example, an unsubscribed TYPE_PERSON tile with five entries
        // still opens.
        if (!isSubscribed && (list == null || list!!.length() == 0 || (listType == TYPE_MEDIA && SubscriberHelper.premiumFields.contains(
                dataName
            )))
        ) {
            val dialog = SubscriptionFragment()
            dialog.show(MainActivity.self?.supportFragmentManager, "subscription")
            return
        }
        list?.let { _list ->
            if (_list.length() > 0) {
                val bundle = Bundle()
                bundle.putString("title", sectionName)
                bundle.putString("data-name", dataName)

                // A listType other than the two constants navigates nowhere.
                when (listType) {
                    TYPE_PERSON -> {
                        MainActivity.gotoPage(
                            R.id.action_mainFragment_to_generalListFragment,
                            bundle,
                            sectionName
                        )
                    }
                    TYPE_MEDIA -> {
                        MainActivity.gotoPage(
                            R.id.action_mainFragment_to_mediaListFragment,
                            bundle,
                            sectionName
                        )
                    }
                }

            }
        }
    }

    fun grabData() {
        if (context === null) return
        // Reads the cached response under dataName; with none, list keeps its old value and the
        // tile only logs.
        LastUpdatedData.getJsonData(dataName, context)?.let { response ->
            list = response.getJSONArray("data")
            // The count is posted through MainActivity.self to the UI thread; when no activity is
            // set, the text stays as it was.
            MainActivity.self?.runOnUiThread {
                run {
                    val gridValueText = findViewById<TextView>(R.id.gridValueText)
                    gridValueText.text = list?.length().toString()
                }
            }
            hideProgress()
        } ?: Log.i(TAG, "mevcut veri yok")
    }

    fun showProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = ProgressBar.VISIBLE
    }

    fun hideProgress() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = ProgressBar.INVISIBLE
    }

    override fun onDetachedFromWindow() {
        observer?.let { LastUpdatedData.removeObserver(dataName, it) }
        super.onDetachedFromWindow()
    }
}
