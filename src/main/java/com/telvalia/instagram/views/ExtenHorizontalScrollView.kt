/*
 * Horizontal scroll view that keeps every touch for itself, since it intercepts all events before
 * its children see them.
 */
package com.telvalia.instagram.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class ExtenHorizontalScrollView(context: Context?, attrs: AttributeSet?) :
    HorizontalScrollView(context, attrs) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE) {
            // Once a drag moves, the parent is told not to take over the gesture.
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }
}
