/*
 * Shows one labelled value in a horizontal list row, either a fixed string or a number read from
 * cached JSON held by LastUpdatedData. setData must run first: it sets the label, splits the data
 * key into a cache name and a path, reads the value once and registers an observer that reads it
 * again whenever that cache entry changes. grabData shows the length of an array or the value at
 * the end of the path, and hides the row when there is nothing to show. destroy removes the
 * observer that setData registered.
 */
package com.telvalia.instagram.views

import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telvalia.instagram.R
import com.telvalia.instagram.activities.MainActivity
import com.telvalia.instagram.helpers.LastUpdatedData

import org.json.JSONArray
import org.json.JSONObject

class TopSliderItem(private var mView: View) : RecyclerView.ViewHolder(mView) {
    companion object {
        var TAG = "TopListItem"
            private set
    }

    var sectionName : String = ""
    /**
     * Holds the whole dotted key until setData replaces it with the first segment, which names the
     * cache entry.
     */
    var dataName : String? = null
    var observer: ((String, Any) -> Unit)? = null
    var list: JSONArray? = null
    /**
     * Path segments after the first one, walked inside the cached entry's "data" value.
     */
    var objPath: ArrayList<String>? = null

    fun setData(_sectionName : String, _dataName : String?, _staticValue : String? = null) {
        this.sectionName = _sectionName
        this.dataName = _dataName

        val text = mView.findViewById<TextView>(R.id.topListSectionNameText)

        text.text = this.sectionName
        if (this.dataName != null) {
            // For "profile.counts.followers", dataName becomes "profile" and objPath becomes
            // ["counts", "followers"]; a key with no dot leaves objPath empty.
            this.objPath = ArrayList(this.dataName!!.split("."))
            this.dataName = objPath?.get(0)
            objPath!!.removeAt(0)

            grabData()
            // Every change to this cache entry runs grabData again, so the shown value follows the
            // cache until destroy removes the observer.
            observer = LastUpdatedData.observeJsonData(dataName!!) { _, _ -> grabData() }
        } else if (_staticValue != null) {
            mView.visibility = View.VISIBLE
            val valueText = mView.findViewById<TextView>(R.id.topListValueText)
            valueText.text = _staticValue
        }
    }

    fun grabData() {
        val response = LastUpdatedData.getJsonData(dataName!!, mView.context)
        if (response != null) {
            // grab data as list if [data] object is array
            val data = response.get("data")
            // An array ignores objPath and shows only its element count, so an array of 3 items
            // shows "3".
            if (data is JSONArray) {
                list = data
                // View changes go through MainActivity.self, because the observer may call
                // grabData off the main thread; if self is null the row is left unchanged.
                MainActivity.self?.runOnUiThread {
                    mView.visibility = View.VISIBLE
                    val valueText = mView.findViewById<TextView>(R.id.topListValueText)
                    valueText.text = list?.length().toString()
                }
            } else {
                try {
                    // grab data from ".object.path" string
                    val value : Any = objPath!!.fold(data) { obj : Any, pStr: String -> (obj as JSONObject).get(pStr) }

                    MainActivity.self?.runOnUiThread {
                        mView.visibility = View.VISIBLE
                        val valueText = mView.findViewById<TextView>(R.id.topListValueText)
                        valueText.text = value.toString()
                    }
                } catch (e: Exception) {
                    MainActivity.self?.runOnUiThread {
                        mView.visibility = View.GONE
                    }
                    Log.i(TAG, "exception")

                    e.printStackTrace()
                }
            }
        } else {
            MainActivity.self?.runOnUiThread {
                mView.visibility = View.GONE
            }
            Log.i(TAG, "mevcut veri yok")
        }
    }

    fun destroy() {
        if (dataName != null && observer != null)
            LastUpdatedData.removeObserver(dataName!!, observer!!)
    }
}
