// Stand-in for OpenCV's Android converter, whose native library is not built for this host:
// copies an 8-bit Mat of 1, 3 or 4 channels (grey, RGB, RGBA) into a Bitmap's pixels.
package org.opencv.android

import android.graphics.Bitmap
import android.graphics.Color
import com.stardust.lormerex.core.image.CvExt

object Utils {
    @JvmStatic
    @Suppress("unused", "UNUSED_PARAMETER")
    private fun nMatToBitmap2(addr: Long, bitmap: Bitmap, premultiplyAlpha: Boolean) {
        val mat = CvExt.borrowMat(addr)
        val c = mat.channels()
        val bytes = ByteArray(mat.total().toInt() * c).also { mat.get(0, 0, it) }
        val pixels = IntArray(mat.total().toInt()) { i ->
            fun channel(k: Int) = bytes[i * c + minOf(k, c - 1)].toInt() and 0xff
            Color.argb(if (c == 4) channel(3) else 255, channel(0), channel(1), channel(2))
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }
}
