// Stand-in for PhotoView: the real library is not served. An ImageView that fits its image in the view
// and zooms it: pinch to scale (1x to 4x), double-tap to toggle 2.5x at the tapped point, drag to pan
// while zoomed.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * Fits the image centered in the padded view and layers a gesture-driven zoom matrix on top, with
 * no fling, unlike PhotoView.
 */
class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    private val zoom = Matrix()
    private val shown = Matrix()
    private var zoomedDrawable: Drawable? = null

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (zoomLevel() * detector.scaleFactor).coerceIn(1f, 4f)
            val factor = target / zoomLevel()
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            if (target == 1f) zoom.reset()
            invalidate()
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Toggles between 1x and 2.5x, unlike PhotoView, which by default steps to 1.75x, then
            // 3x, then back to 1x.
            if (zoomLevel() > 1f) zoom.reset() else zoom.postScale(2.5f, 2.5f, e.x, e.y)
            invalidate()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoomLevel() <= 1f) return false
            // Panning has no bounds here, while PhotoView keeps the image's edges inside the view.
            zoom.postTranslate(-dx, -dy)
            invalidate()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    private fun zoomLevel(): Float = FloatArray(9).also { zoom.getValues(it) }[Matrix.MSCALE_X]

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val image = drawable
        if (image !== zoomedDrawable) {
            zoomedDrawable = image
            zoom.reset()
        }
        if (image != null && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            shown.setRectToRect(RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat()),
                RectF(0f, 0f, (width - paddingLeft - paddingRight).toFloat(), (height - paddingTop - paddingBottom).toFloat()),
                Matrix.ScaleToFit.CENTER)
            shown.postConcat(zoom)
            imageMatrix = shown
        }
        super.onDraw(canvas)
    }
}
