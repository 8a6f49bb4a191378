package com.telrerix.eventsential.layout

import android.animation.LayoutTransition

/**
 * The standard container transition: children fade in and out while their siblings move. With
 * animateParentHierarchy false, the containers above do not animate their own size changes, for
 * containers whose parents lay out by themselves (lists, scroll views).
 */
class SimpleLayoutTransition(animateParentHierarchy: Boolean = true) : LayoutTransition() {

    init {
        setAnimateParentHierarchy(animateParentHierarchy)
    }
}
