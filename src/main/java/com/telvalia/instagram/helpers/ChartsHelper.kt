/*
 * Plots a JSON array as a single blue line on an MPAndroidChart LineChart, with each element's
 * position as x and its integer "value" field as y. It then hides the axis labels, sets the grid
 * colours and redraws the chart.
 */
package com.telvalia.instagram.helpers

import android.graphics.Color
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import org.json.JSONArray
import org.json.JSONObject

class ChartsHelper {
    companion object{
        fun setChart(dataArray: JSONArray, chart: LineChart, label:String){
            val values: MutableList<Entry> = mutableListOf()

            for (i in 0 until dataArray.length()) {
                // Each element must be a JSONObject whose value is an Int, otherwise the cast
                // throws. For example, [{value:3},{value:7}] gives the points (0,3) and (1,7).
                values.add(Entry(i.toFloat(),(dataArray.get(i).get("value") as Int).toFloat()))
            }

            val set1 = LineDataSet(values, label)
            set1.color = Color.BLUE

            val data = LineData(set1)
            chart.description.text = ""
            chart.axisLeft.setDrawLabels(false)
            chart.axisRight.setDrawLabels(false)
            chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
            chart.setBorderColor(Color.TRANSPARENT)
            chart.xAxis.gridColor = Color.rgb(200,200,200)
            chart.axisLeft.gridColor =Color.rgb(200,200,200)
            chart.axisRight.gridColor=Color.rgb(200,200,200)
            // A granularity of 1 keeps the x-axis labels on whole indices.
            chart.xAxis.granularity = 1f
            chart.data = data
            chart.invalidate()
        }
    }
}

private fun Any.get(str: String): Any = (this as JSONObject).get(str)
