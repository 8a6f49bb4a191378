// Stand-in for PageIndicatorView: the real library is not served. A View that draws `count` dots in a
// row, the selected one dark and the others light.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the dots as a row centered in the padded area, the selected one darker; selection changes
 * jump without animation here, unlike PageIndicatorView.
 */
class PageIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val radius = 3 * resources.displayMetrics.density
    private val gap = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var count = 0
    private var selection = 0

    fun setCount(count: Int) {
        this.count = count
        requestLayout()
        invalidate()
    }

    fun setSelected(position: Int) {
        selection = position
        invalidate()
    }

    private fun rowWidth() = if (count > 0) count * 2 * radius + (count - 1) * gap else 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(paddingLeft + paddingRight + rowWidth().toInt(), widthMeasureSpec),
            resolveSize(paddingTop + paddingBottom + (2 * radius).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val x0 = paddingLeft + (width - paddingLeft - paddingRight - rowWidth()) / 2 + radius
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (i in 0 until count) {
            paint.color = if (i == selection) SELECTED else UNSELECTED
            canvas.drawCircle(x0 + i * (2 * radius + gap), y, radius, paint)
        }
    }

    private companion object {
        const val SELECTED = 0xFF616161.toInt()
        const val UNSELECTED = 0xFFD0D0D0.toInt()
    }
}
