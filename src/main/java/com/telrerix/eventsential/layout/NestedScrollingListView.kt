package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView that takes part in nested scrolling, so scrolling it also collapses or expands the
 * app bar of the screen around it. Callers may turn that off with isNestedScrollingEnabled.
 */
class NestedScrollingListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    init {
        isNestedScrollingEnabled = true
    }
}
