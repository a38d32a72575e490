package com.stardust.lormerex.core.image

import kotlin.math.abs
import org.opencv.core.Mat
import org.opencv.core.Point

/** The app's colour search over an RGBA Mat (native in the app), written over OpenCV's Java API. */
object CvExt {
    /**
     * Mat's private native n_Mat(addr, rowStart, rowEnd) builds a row-range header; Int.MIN_VALUE
     * to Int.MAX_VALUE is OpenCV's Range.all(), the whole Mat.
     */
    private val newHeader = Mat::class.java
        .getDeclaredMethod("n_Mat", java.lang.Long.TYPE, Integer.TYPE, Integer.TYPE)
        .apply { isAccessible = true }

    // Mat(addr) would own, and in the end free, a Mat that its caller owns: wrap a header of our own instead
    fun borrowMat(addr: Long) = Mat(newHeader.invoke(null, addr, Int.MIN_VALUE, Int.MAX_VALUE) as Long)

    /**
     * Copies the Mat's bytes once, so each pixel test is an array read, not a native call.
     */
    private class Pixels(addr: Long) {
        private val mat = borrowMat(addr)
        private val cols = mat.cols()
        private val rows = mat.rows()
        private val channels = mat.channels()
        // One byte per channel, pixels row after row with their channels together.
        private val bytes = ByteArray(mat.total().toInt() * channels).also { mat.get(0, 0, it) }

        fun matches(x: Int, y: Int, color: Int, threshold: Int): Boolean {
            // Points outside the Mat never match, so a pattern point past an edge fails its
            // candidate.
            if (x !in 0 until cols || y !in 0 until rows) return false
            val i = (y * cols + x) * channels
            // Channels 0 to 2 are checked against the colour's red, green and blue bytes (shifts
            // 16, 8, 0); alpha is ignored. With colour 0xFF0000 and threshold 5, the pixel 250,0,0
            // matches.
            return (0..2).all { abs((bytes[i + it].toInt() and 0xff) - (color shr 16 - 8 * it and 0xff)) <= threshold }
        }
    }

    /**
     * A single colour is a pattern with no extra points, scanned rows down, each row left to
     * right, unturned.
     */
    @JvmStatic
    fun nativeFindColorOfMat(mat: Long, color: Int, x: Int, y: Int, width: Int, height: Int, threshold: Int): Point? =
        nativeFindMultiColorsOfMat(mat, color, IntArray(0), x, y, width, height, threshold, 0, 0)

    // points holds (dx, dy, color) triples; dir 0-3: rows down or up (bit 1), each row right or left (bit 0)
    @JvmStatic
    fun nativeFindMultiColorsOfMat(
        mat: Long, firstColor: Int, points: IntArray, x: Int, y: Int, width: Int, height: Int,
        threshold: Int, dir: Int, rotation: Int
    ): Point? {
        val pixels = Pixels(mat)
        // The region is not clipped; pixels outside the Mat are visited and simply fail.
        val rows = if (dir and 2 == 0) y until y + height else y + height - 1 downTo y
        val cols = if (dir and 1 == 0) x until x + width else x + width - 1 downTo x
        // The first match in scan order is returned, so dir decides which of several matches comes
        // back.
        for (py in rows) for (px in cols) {
            if (!pixels.matches(px, py, firstColor, threshold)) continue
            // Each point takes three values. With no points, the first colour alone decides.
            val all = (points.indices step 3).all { k ->
                var dx = points[k]
                var dy = points[k + 1]
                // a quarter turn clockwise, y pointing down
                repeat(rotation) { dx = -dy.also { dy = dx } }
                pixels.matches(px + dx, py + dy, points[k + 2], threshold)
            }
            if (all) return Point(px.toDouble(), py.toDouble())
        }
        return null
    }
}
