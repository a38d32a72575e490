/*
 * Builds a 3 by 2 RGBA Mat and passes its native address as a string to the global's Imgproc,
 * checking bitmap conversion and colour search. Pixels are named (x, y), while put takes row then
 * column. The near-red pixel at (0, 0) has red 250, 5 below pure red. So threshold 5 finds it
 * first, and threshold 4 skips on to the exact red at (2, 1).
 */
package org.lormerex.autojspro.v8.api.global

import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImgprocTest {
    private val imgproc = V8LormeRexGlobal.Imgproc().apply { initIfNeeded() }
    private val red = Color.rgb(255, 0, 0)
    private val green = Color.rgb(0, 255, 0)

    // 3 x 2, RGBA: red near (0, 0) and at (2, 1), green at (0, 1), the rest black
    private val mat = Mat(2, 3, CvType.CV_8UC4, Scalar(0.0, 0.0, 0.0, 255.0)).apply {
        put(0, 0, 250.0, 0.0, 0.0, 255.0)
        put(1, 2, 255.0, 0.0, 0.0, 255.0)
        put(1, 0, 0.0, 255.0, 0.0, 255.0)
    }
    /**
     * The address as a decimal string, the form these Imgproc calls take.
     */
    private val addr = mat.nativeObj.toString()

    @Test
    fun matToBitmapCopiesThePixels() {
        val bitmap = imgproc.matToBitmap(addr, 3, 2)
        assertEquals(Color.rgb(250, 0, 0), bitmap.getPixel(0, 0))
        assertEquals(green, bitmap.getPixel(0, 1))
        // A pixel that was never put keeps the fill colour, opaque black.
        assertEquals(Color.BLACK, bitmap.getPixel(1, 1))
    }

    @Test
    fun findColorKeepsToThresholdAndRegion() {
        assertEquals(Point(0.0, 0.0), imgproc.findColorOfMat(addr, red, 0, 0, 3, 2, 5))
        assertEquals(Point(2.0, 1.0), imgproc.findColorOfMat(addr, red, 0, 0, 3, 2, 4))
        // A region starting at x 1 with width 2 covers columns 1 and 2, so (0, 0) is outside and
        // (2, 1) is the first match.
        assertEquals(Point(2.0, 1.0), imgproc.findColorOfMat(addr, red, 1, 0, 2, 2, 5))
        assertNull(imgproc.findColorOfMat(addr, Color.BLUE, 0, 0, 3, 2, 5))
    }

    @Test
    fun findMultiColorsTurnsThePatternAndFollowsTheScanOrder() {
        val greenRightOfRed = arrayOf<Any?>(1, 0, green)
        // Unturned, offset (1, 0) from (0, 0) is black and from (2, 1) falls outside the Mat, so
        // nothing matches.
        assertNull(imgproc.findMultiColorsOfMat(addr, red, greenRightOfRed, 0, 0, 3, 2, 5, 0, 0))
        // Rotation 1 turns (1, 0) into (0, 1); from red (0, 0) that is the green pixel, so the
        // pattern matches there.
        assertEquals(Point(0.0, 0.0), imgproc.findMultiColorsOfMat(addr, red, greenRightOfRed, 0, 0, 3, 2, 5, 0, 1))
        // Direction 2 scans rows bottom up, so row 1's red at (2, 1) comes before (0, 0).
        assertEquals(Point(2.0, 1.0), imgproc.findMultiColorsOfMat(addr, red, arrayOf(), 0, 0, 3, 2, 5, 2, 0))
    }
}
