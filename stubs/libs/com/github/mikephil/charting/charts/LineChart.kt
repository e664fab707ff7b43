// Stand-in for MPAndroidChart's LineChart (not served here): a View that keeps its data and
// settings and draws only the plain line of the first data set, scaled into the view; no axes,
// labels or legend.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    val description = Description()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()

    var borderColor: Int = Color.BLACK
        private set

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    fun setBorderColor(color: Int) {
        borderColor = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no data this stub draws nothing, unlike MPAndroidChart, which shows its "No chart
        // data available." text.
        val set = data?.dataSets?.firstOrNull() ?: return
        val entries = set.values
        val w = (width - paddingLeft - paddingRight).toFloat()
        val h = (height - paddingTop - paddingBottom).toFloat()
        if (entries.size < 2 || w <= 0f || h <= 0f) return
        val minX = entries.minOf { it.x }
        val minY = entries.minOf { it.y }
        val spanX = (entries.maxOf { it.x } - minX).takeIf { it > 0f } ?: 1f
        val spanY = (entries.maxOf { it.y } - minY).takeIf { it > 0f } ?: 1f
        val path = Path()
        entries.forEachIndexed { i, e ->
            val px = paddingLeft + (e.x - minX) / spanX * w
            val py = paddingTop + h - (e.y - minY) / spanY * h
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        linePaint.color = set.color
        canvas.drawPath(path, linePaint)
    }
}
