package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * The app's RecyclerView, inflated from the events and organization layouts. Callers use only the
 * RecyclerView API.
 */
class ESRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
