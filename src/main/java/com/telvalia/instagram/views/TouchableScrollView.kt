/*
 * Lets a vertical scroll view take a gesture away from its children once the finger has travelled
 * far enough vertically. Each ACTION_DOWN resets the counters and records the position. Each
 * ACTION_MOVE adds the absolute change since the last event, and after more than 20 px of total
 * vertical travel interception starts. Any other case falls back to ScrollView's own handling.
 */
package com.telvalia.instagram.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ScrollView

class TouchableScrollView : ScrollView  {

    companion object {
        private const val MAX_Y_OVERSCROLL_DISTANCE = 200
    }

    private lateinit var mContext: Context
    var xDistance = 0f
    var yDistance = 0f
    var lastX = 0f
    var lastY = 0f

    constructor(context: Context) : super(context) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        mContext = context
        init()
    }

    private fun init() {
    }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        Log.i("ScrolLView", "onTOuch")
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                xDistance = 0f
                yDistance = xDistance
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val curX = ev.x
                val curY = ev.y
                // Absolute deltas are summed, so direction changes still add up: moves of 12 px
                // down and then 10 px up give 22 and trigger interception.
                xDistance += Math.abs(curX - lastX)
                yDistance += Math.abs(curY - lastY)
                lastX = curX
                lastY = curY
                // Returning true makes the ScrollView handle the rest of the gesture, and the
                // child receives a cancel event.
                if (yDistance > 20) {
                    return true
                }
            }
            else -> {
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
