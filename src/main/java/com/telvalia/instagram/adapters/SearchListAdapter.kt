/*
 * Fills a list of search results through an ArrayAdapter, one JSON user per row, showing full
 * name, username and profile picture. getView reuses a recycled row when one is offered and reads
 * the fields from mValues by position. Filtering goes through MyFilter, built once over the same
 * list; it hands every entry back, and the adapter is then told to redraw.
 */
package com.telvalia.instagram.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.bumptech.glide.Glide
import com.telvalia.instagram.R
import de.hdodenhof.circleimageview.CircleImageView
import org.json.JSONObject

class SearchListAdapter(context: Context, resource: Int, objects: ArrayList<JSONObject>) :
        ArrayAdapter<JSONObject>(context, resource, objects) {
    /**
     * Holds the objects reference passed to the constructor, which is also the list given to
     * ArrayAdapter.
     */
    private val mValues: ArrayList<JSONObject> = objects
    private val itemResourceId: Int = resource
    val self: SearchListAdapter = this
    var myFilter: MyFilter = MyFilter(mValues)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result = convertView ?: LayoutInflater.from(context).inflate(itemResourceId, parent, false)
        Log.i("SearchListAdapter", mValues[position].toString())
        // getString throws when full_name or username is absent, and nothing here catches it.
        result.findViewById<TextView>(R.id.searchPersonNameText).text = mValues[position].getString("full_name")
        result.findViewById<TextView>(R.id.searchPersonUsernameText).text = mValues[position].getString("username")

        Glide
                .with(result.findViewById<CircleImageView>(R.id.searchPersonImageView))
                .load(mValues[position].get("profile_pic_url").toString())
                .into(result.findViewById<CircleImageView>(R.id.searchPersonImageView))

        return result
    }

    /**
     * Returns the same MyFilter on each call, the one created at construction.
     */
    override fun getFilter(): MyFilter {
        return myFilter
    }

    inner class MyFilter(list: List<JSONObject>) : Filter() {
        internal val mOriginalList: List<JSONObject> = list

        /**
         * The constraint is not read: every call returns the full original list and its size, e.g.
         * typing "ab" against a three-entry list still yields count 3.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            filterResults.count = mOriginalList.size
            filterResults.values = mOriginalList
            return filterResults
        }

        /**
         * Results are not copied into mValues; the adapter only redraws from the list it already
         * holds, and does nothing when no values came back.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (results != null && results.values != null) {
                self.notifyDataSetChanged()
            }
        }

    }

}
