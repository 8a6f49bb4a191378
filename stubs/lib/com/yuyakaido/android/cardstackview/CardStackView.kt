// Stand-in for CardStackView's view: the real library is not served. A RecyclerView whose
// CardStackLayoutManager stacks the cards; swipe() swipes the top card away, and a horizontal drag moves
// the top card and swipes it away once released past the layout manager's threshold.
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class CardStackView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    fun swipe() {
        (layoutManager as? CardStackLayoutManager)?.swipeAutomatically()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (layoutManager !is CardStackLayoutManager) return super.onInterceptTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; dragging = false }
            MotionEvent.ACTION_MOVE -> if (abs(e.x - downX) > slop) startDrag()
        }
        return dragging
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val manager = layoutManager as? CardStackLayoutManager ?: return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(e.x - downX) > slop) startDrag()
                if (dragging) manager.drag(e.x - downX, e.y - downY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                manager.release(e.x - downX)
            }
        }
        return true
    }

    private fun startDrag() {
        dragging = true
        parent?.requestDisallowInterceptTouchEvent(true)
    }
}
