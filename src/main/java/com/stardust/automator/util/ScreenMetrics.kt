/*
 * Reads the device display's width and height in pixels from system Resources.
 */
package com.stardust.automator.util

import android.content.res.Resources

object ScreenMetrics {
    fun getDeviceScreenWidth() = Resources.getSystem().displayMetrics.widthPixels

    fun getDeviceScreenHeight() = Resources.getSystem().displayMetrics.heightPixels
}
