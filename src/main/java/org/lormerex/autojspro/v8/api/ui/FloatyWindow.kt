/*
 * Shows a floating overlay window whose content view comes from a Callback, wrapped in a
 * DecorLayout that offers each touch event to the callback before its children see it. Position,
 * size and window flags are kept in fields. onCreateWindowLayoutParams copies them into the first
 * layout params, and later changes are pushed through updateViewLayout only once layout params and
 * a window view both exist. WindowBridge gives the BaseFloatyWindow side read access to these
 * fields and the screen size, and write access to position and size.
 */
package org.lormerex.autojspro.v8.api.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.Keep
import com.kkkkk.FloatyService
import com.stardust.automator.util.ScreenMetrics
import com.stardust.view.accessibility.AccessibilityService
import compat.WindowTypeCompat
import floaty.BaseFloatyWindow
import floaty.FloatyWindowBridge

@Keep
class FloatyWindow(
    private val context: Context,
    private val callback: Callback
    ): BaseFloatyWindow() {

    /**
     * onCreateWindowLayoutParams receives the prepared params, and whatever it returns becomes the
     * window's params, so it may adjust them or replace them.
     */
    @Keep
    interface Callback {
        fun onAttachToWindow(rootView: View, manager: WindowManager)
        fun onCreateView(context: Context): View
        fun onCreateWindowLayoutParams(layoutParams: WindowManager.LayoutParams): WindowManager.LayoutParams
        fun onTouchEvent(guestView: View, event: MotionEvent): Boolean
    }
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private val windowBridge = WindowBridge()

    // window related attrs
    private var width = WindowManager.LayoutParams.WRAP_CONTENT
    private var height = WindowManager.LayoutParams.WRAP_CONTENT
    /**
     * The window takes no focus, so key input goes elsewhere, and touches outside it reach the
     * windows behind. It may also extend beyond the screen edges.
     */
    private var flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            or WindowManager.LayoutParams.FLAG_FULLSCREEN
            or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    private var x = 0
    private var y = 0

    override fun getWindowManager(): WindowManager {
        return windowManager
    }

    /**
     * OR-ing only sets bits. If no layout params exist yet, the new value is stored and picked up
     * later by onCreateWindowLayoutParams.
     */
    fun addFlags(flag: Int) {
        this.flags = flag or this.flags

        getWindowLayoutParams()?.let { lp ->
            lp.flags = flags
            getWindowView()?.let {
                getWindowManager().updateViewLayout(it, lp)
            }
        }
    }

    override fun getWindowBridge(): FloatyWindowBridge {
        return windowBridge
    }

    override fun onCreateView(service: FloatyService): View {
        return installDecor(callback.onCreateView(service))
    }

    override fun onAttachToWindow(rootView: View, manager: WindowManager) {
        callback.onAttachToWindow(rootView, manager)
    }

    override fun onCreateWindowLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (context is AccessibilityService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            } else {
                WindowTypeCompat.getOverlayType()
            },
            flags,
            PixelFormat.TRANSLUCENT
        ).let { lp ->
            lp.gravity = Gravity.START or Gravity.TOP
            // With START|TOP gravity, x and y are offsets from the top-left corner of the screen.
            lp.x = x
            lp.y = y
            lp.width = width
            lp.height = height
            // The callback's return value, not necessarily lp, is the result.
            callback.onCreateWindowLayoutParams(lp)
        }
    }

    /**
     * Returns the same bridge instance as getWindowBridge, and params are not used.
     */
    override fun onCreateWindowBridge(params: WindowManager.LayoutParams): FloatyWindowBridge {
        return windowBridge
    }

    fun removeFlags(flag: Int) {
        // Clears only the bits set in flag: flags 0b1010 with flag 0b0010 gives 0b1000, and flag
        // bits that were already clear leave flags unchanged.
        this.flags = flag.inv() and flags

        getWindowLayoutParams()?.let { lp ->
            lp.flags = flags
            getWindowView()?.let {
                getWindowManager().updateViewLayout(it, lp)
            }
        }
    }

    fun updateWindowView(view: View) {
        val manager = getWindowManager()

        // The old view is removed before the new one is attached. When there is no current view,
        // the new one is simply attached.
        getWindowView()?.let {
            manager.removeView(it)
        }

        installDecor(view).let {
            setWindowView(it)
            attachToWindow(it, manager)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun installDecor(guestView: View): DecorLayout {
        return DecorLayout(guestView.context).also { decor ->

            (guestView.parent as? ViewGroup)?.removeView(guestView)

            decor.addView(guestView)
            // touches reach the callback before the decor's children see them
            decor.touchListener = View.OnTouchListener { v, event ->
                callback.onTouchEvent(v, event)
            }
        }
    }

    inner class WindowBridge: FloatyWindowBridge {
        override fun getX(): Int {
            return this@FloatyWindow.x
        }

        override fun getY(): Int {
            return this@FloatyWindow.y
        }

        override fun getWidth(): Int {
            return this@FloatyWindow.width
        }

        override fun getHeight(): Int {
            return this@FloatyWindow.height
        }

        override fun getScreenWidth(): Int {
            return ScreenMetrics.getDeviceScreenWidth()
        }

        override fun getScreenHeight(): Int {
            return ScreenMetrics.getDeviceScreenHeight()
        }

        /**
         * The fields are updated even before the window exists, so the next
         * onCreateWindowLayoutParams starts from the new position.
         */
        override fun updatePosition(x: Int, y: Int) {
            this@FloatyWindow.x = x
            this@FloatyWindow.y = y

            getWindowLayoutParams()?.let { lp ->
                lp.x = x
                lp.y = y

                getWindowView()?.let {
                    getWindowManager().updateViewLayout(it, lp)
                }
            }
        }

        /**
         * Like updatePosition: the fields always change, and the WindowManager is updated only
         * when both params and view exist.
         */
        override fun updateMeasure(width: Int, height: Int) {
            this@FloatyWindow.width = width
            this@FloatyWindow.height = height

            getWindowLayoutParams()?.let { lp ->
                lp.width = width
                lp.height = height

                getWindowView()?.let {
                    getWindowManager().updateViewLayout(it, lp)
                }
            }
        }
    }

    class DecorLayout(context: Context): FrameLayout(context) {
        var touchListener: View.OnTouchListener? = null

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // A true result from the listener consumes the event, so the children never receive
            // it. False or no listener falls through to normal dispatch.
            if (touchListener?.onTouch(this, ev) == true) {
                return true
            }
            return super.dispatchTouchEvent(ev)
        }
    }
}
