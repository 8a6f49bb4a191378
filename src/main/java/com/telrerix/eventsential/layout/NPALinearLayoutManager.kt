package com.telrerix.eventsential.layout

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A vertical list without predictive item animations; see NPAGridLayoutManager.
 */
class NPALinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
