// Stand-in for MPAndroidChart's chart components (not served here): they only keep the
// settings they are given; the stand-in chart draws no description or axes.
package com.github.mikephil.charting.components

import android.graphics.Color

class Description {
    var text: String = ""
}

class YAxis {
    var gridColor: Int = Color.GRAY

    var isDrawLabelsEnabled: Boolean = true
        private set

    fun setDrawLabels(enabled: Boolean) {
        isDrawLabelsEnabled = enabled
    }
}

class XAxis {
    enum class XAxisPosition { TOP, BOTTOM }

    var position: XAxisPosition = XAxisPosition.TOP
    var gridColor: Int = Color.GRAY
    var granularity: Float = 1f
}
