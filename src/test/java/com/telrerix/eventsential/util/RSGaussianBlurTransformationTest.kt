/*
 * Runs under Robolectric and checks that RSGaussianBlurTransformation, built with 12, turns a
 * black-to-white edge into grays while keeping the bitmap's width and the far columns' colours.
 */
package com.telrerix.eventsential.util

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RSGaussianBlurTransformationTest {

    @Test
    fun blurTurnsAHardEdgeIntoAGradientAndLeavesFlatAreas() {
        // Left half black, right half white.
        val source = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888)
        for (x in 0 until 40) for (y in 0 until 10) {
            source.setPixel(x, y, if (x < 20) Color.BLACK else Color.WHITE)
        }

        val blurred = RSGaussianBlurTransformation(RuntimeEnvironment.getApplication(), 12).transform(source)

        assertEquals(40, blurred.width)
        // Columns 19 and 20 are the last black and first white pixels. The red channel stands for
        // the gray level: 0 for black, 255 for white.
        val justLeft = Color.red(blurred.getPixel(19, 5))
        val justRight = Color.red(blurred.getPixel(20, 5))
        // The range 1..254 leaves out pure black (0) and pure white (255).
        assertTrue("edge pixels become gray: $justLeft, $justRight", justLeft in 1..254 && justRight in 1..254)
        assertTrue(justLeft < justRight)
        assertEquals(Color.BLACK, blurred.getPixel(0, 5))
        assertEquals(Color.WHITE, blurred.getPixel(39, 5))
    }
}
