/*
 * Picks the overlay window type: TYPE_APPLICATION_OVERLAY from Android O, the deprecated
 * TYPE_PHONE before it.
 */
package compat

import android.os.Build
import android.view.WindowManager

object WindowTypeCompat {
    @Suppress("DEPRECATION")
    fun getOverlayType() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
}
