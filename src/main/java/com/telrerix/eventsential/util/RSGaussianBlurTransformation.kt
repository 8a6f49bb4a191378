package com.telrerix.eventsential.util

import android.content.Context
import android.graphics.Bitmap
import com.squareup.picasso.Transformation
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Blurs an image as a Gaussian blur of the given radius in pixels would (the event backdrops).
 * RenderScript's blur is deprecated, so this runs three box blurs over the pixels, which together
 * come close to a Gaussian. The context is not needed for that.
 */
class RSGaussianBlurTransformation(context: Context, private val radius: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        // The sigma RenderScript's blur uses for a radius, and the box radius whose three passes
        // give that sigma: radius 12 gives sigma 5.4 and box radius 5.
        val sigma = 0.4 * radius + 0.6
        val boxRadius = ((sqrt(4 * sigma * sigma + 1) - 1) / 2).roundToInt()
        if (boxRadius > 0) {
            val buffer = IntArray(pixels.size)
            repeat(3) {
                blurRowsTransposed(pixels, buffer, width, height, boxRadius)
                blurRowsTransposed(buffer, pixels, height, width, boxRadius)
            }
        }

        val blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        blurred.setPixels(pixels, 0, width, 0, 0, width, height)
        source.recycle()
        return blurred
    }

    override fun key(): String = "RSGaussianBlur-$radius"

    /**
     * Box-blurs every row of src (w wide, h rows; edges repeat the edge pixel) and writes the result
     * transposed into dst, so a second call with w and h swapped blurs the columns and turns the
     * image back.
     */
    private fun blurRowsTransposed(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val div = 2 * r + 1
        for (y in 0 until h) {
            val row = y * w
            var a = 0
            var red = 0
            var green = 0
            var blue = 0
            for (i in -r..r) {
                val p = src[row + i.coerceIn(0, w - 1)]
                a += p ushr 24
                red += (p shr 16) and 0xff
                green += (p shr 8) and 0xff
                blue += p and 0xff
            }
            for (x in 0 until w) {
                dst[x * h + y] = ((a / div) shl 24) or ((red / div) shl 16) or ((green / div) shl 8) or (blue / div)
                val leaving = src[row + (x - r).coerceAtLeast(0)]
                val entering = src[row + (x + r + 1).coerceAtMost(w - 1)]
                a += (entering ushr 24) - (leaving ushr 24)
                red += ((entering shr 16) and 0xff) - ((leaving shr 16) and 0xff)
                green += ((entering shr 8) and 0xff) - ((leaving shr 8) and 0xff)
                blue += (entering and 0xff) - (leaving and 0xff)
            }
        }
    }
}
