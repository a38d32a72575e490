/*
 * Loads OpenCV's native library on the first call only, through a lazy value.
 */
package com.stardust.lormerex.runtime.api

import nu.pattern.OpenCV

object Images {
    private val openCv by lazy { OpenCV.loadLocally() }

    fun initOpenCvIfNeeded() = openCv
}
