/*
 * Tile that shows the size of one named JSON data set from LastUpdatedData and opens the general
 * list page for it on tap. It reads the data when built and keeps a refresh observer that is
 * dropped on detach and registered again on attach. Unlike MainGridItem, it has no subscription
 * check and no progress bar.
 */
package com.telvalia.instagram.views

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.LastUpdatedData
import org.json.JSONArray

class TopDataItem(
    context: Context?,
    _sectionName: String,
    _dataName: String,
) :
    ConstraintLayout(
        context
    ) {
    /**
     * The same callback instance is removed and re-added across detach and attach, so it has to
     * stay non-null after init.
     */
    var observer: ((String, Any) -> Unit)? = null
    var list: JSONArray? = null
    var dataName: String
    var sectionName: String

    companion object {
        val TAG = "TopDataItem"
    }

    init {
        dataName = _dataName
        sectionName = _sectionName
        inflate(context, R.layout.top_data_item, this)
        val sectionNameText = findViewById<TextView>(R.id.topDataSectionNameText)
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
        Log.i(MainGridItem.TAG, "touch up")
        // Navigation only happens once a non-empty list has been loaded; otherwise the tap ends
        // after the ad call and the log.
        list?.let { _list ->
            if (_list.length() > 0) {
                val bundle = Bundle()
                bundle.putString("title", sectionName)
                bundle.putString("data-name", dataName)
                MainActivity.gotoPage(
                    R.id.action_mainFragment_to_generalListFragment,
                    bundle,
                    sectionName
                )
            }
        }
    }

    fun grabData() {
        if (context === null) return
        val response = LastUpdatedData.getJsonData(dataName, context)
        if (response != null) {
            // getJSONArray throws if the response has no "data" array.
            list = response.getJSONArray("data")
            // The value text is updated on the UI thread of MainActivity.self and is skipped when
            // that is null.
            MainActivity.self?.runOnUiThread {
                run {
                    val valueText = findViewById<TextView>(R.id.topDataValueText)
                    valueText.text = list?.length().toString()
                }
            }
        } else {
            Log.i(TAG, "mevcut veri yok")
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // init registered it; a reattached item registers it again, never twice.
        observer?.let { LastUpdatedData.removeObserver(dataName, it); LastUpdatedData.observeJsonData(dataName, it) }
    }

    override fun onDetachedFromWindow() {
        // Registered again when the item is reattached.
        observer?.let { LastUpdatedData.removeObserver(dataName, it) }
        super.onDetachedFromWindow()
    }
}
