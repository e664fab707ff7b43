package com.telvalia.instagram.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class ExtenHorizontalScrollView(context: Context?, attrs: AttributeSet?) :
    HorizontalScrollView(context, attrs) {
    override fun onTouchEvent(p_event: MotionEvent): Boolean {
        if (p_event.action == MotionEvent.ACTION_MOVE) {
            // Once a drag starts, the parent cannot take over the gesture.
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(p_event)
    }

    override fun onInterceptTouchEvent(p_event: MotionEvent): Boolean {
        // Returning true intercepts every event, including ACTION_DOWN, so child views never
        // receive touches and this view handles all of them.
        return true
    }
}
