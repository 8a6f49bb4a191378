package com.telrerix.eventsential.layout

/**
 * Told by NotifyingLinearLayout when its size changes.
 */
interface OnSizeChangedListener {
    fun onSizeChanged(width: Int, height: Int)
}
