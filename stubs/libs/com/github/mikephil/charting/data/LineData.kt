// Stand-in for MPAndroidChart's line data (not served here): plain holders of what they are
// given.
package com.github.mikephil.charting.data

import android.graphics.Color

class Entry(val x: Float, val y: Float) {
    override fun toString() = "Entry(x=$x, y=$y)"
}

class LineDataSet(values: List<Entry>, val label: String) {
    val values: List<Entry> = values.toList()
    var color: Int = Color.BLACK
}

class LineData(vararg sets: LineDataSet) {
    val dataSets: List<LineDataSet> = sets.toList()
}
