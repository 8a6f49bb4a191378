package com.telrerix.eventsential.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * Fills the width it is given and takes its height from its image's aspect ratio, so photos and
 * banners show whole at any width. Until an image is loaded the height follows DEFAULT_RATIO, so
 * list rows keep a steady size while Picasso fetches.
 */
class AspectRatioImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    companion object {
        /**
         * Height over width used while there is no image (16:9).
         */
        private const val DEFAULT_RATIO = 9f / 16f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val image = drawable
        val ratio = if (image != null && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            image.intrinsicHeight.toFloat() / image.intrinsicWidth
        } else {
            DEFAULT_RATIO
        }
        setMeasuredDimension(width, (width * ratio).toInt())
    }
}
