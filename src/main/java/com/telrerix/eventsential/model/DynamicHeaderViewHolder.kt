package com.telrerix.eventsential.model

import android.view.View
import android.widget.ImageView
import com.google.android.material.appbar.AppBarLayout

/**
 * The views of a themed screen header that BaseActivity.applyHeaderTheme shows, hides and colours.
 * Any of them may be missing from a layout.
 */
class DynamicHeaderViewHolder(
    val appBarLayout: AppBarLayout?,
    val headerImage: ImageView?,
    val ribbonsContainer: View?,
    val geometricContainer: View?,
    val scallopedContainer: View?
)
