package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A LinearLayout that keeps the size it was last laid out at and tells a listener whenever that
 * size changes. Both sizes are 0 until the first layout.
 */
class NotifyingLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var onSizeChangedListener: OnSizeChangedListener? = null

    var lastMeasuredWidth = 0
        private set
    var lastMeasuredHeight = 0
        private set

    fun setOnSizeChangedListener(listener: OnSizeChangedListener?) {
        onSizeChangedListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        lastMeasuredWidth = w
        lastMeasuredHeight = h
        onSizeChangedListener?.onSizeChanged(w, h)
    }
}
