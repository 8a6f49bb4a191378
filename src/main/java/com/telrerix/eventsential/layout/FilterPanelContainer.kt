package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Root of the filter panel: its top bar, list and buttons stacked vertically. The panel slides in
 * over the list it filters, so it takes every touch that lands on it; none falls through to the
 * list behind.
 */
class FilterPanelContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        isClickable = true
    }
}
