package com.telrerix.eventsential.layout

import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * A staggered grid without predictive item animations. When the list is replaced the item
 * animator then does not try to animate rows that no longer exist.
 */
class NPAGridLayoutManager(spanCount: Int, orientation: Int) : StaggeredGridLayoutManager(spanCount, orientation) {

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
