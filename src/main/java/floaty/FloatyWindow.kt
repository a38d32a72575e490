/*
 * Lets a subclass supply a floating window's view, layout params, bridge and window manager, then
 * attaches them in a fixed order. create asks for the view first and the params second, then
 * stores the params. It builds the bridge from those params, records the view and adds it.
 * onAttachToWindow runs only after addView has returned.
 */
package floaty

import android.view.View
import android.view.WindowManager
import com.kkkkk.FloatyService

typealias BaseFloatyWindow = FloatyWindow

/** A floating window: the service creates its view, layout params and bridge, then attaches it. */
abstract class FloatyWindow {
    private var windowLayoutParams: WindowManager.LayoutParams? = null
    private var windowView: View? = null
    private var windowBridge: FloatyWindowBridge? = null

    abstract fun getWindowManager(): WindowManager

    abstract fun onCreateView(service: FloatyService): View

    abstract fun onAttachToWindow(rootView: View, manager: WindowManager)

    abstract fun onCreateWindowLayoutParams(): WindowManager.LayoutParams

    abstract fun onCreateWindowBridge(params: WindowManager.LayoutParams): FloatyWindowBridge

    open fun getWindowBridge() = windowBridge

    fun getWindowLayoutParams() = windowLayoutParams

    fun getWindowView() = windowView

    fun setWindowView(view: View) {
        windowView = view
    }

    fun create(service: FloatyService) {
        val view = onCreateView(service)
        val params = onCreateWindowLayoutParams()
        windowLayoutParams = params
        windowBridge = onCreateWindowBridge(params)
        setWindowView(view)
        attachToWindow(view, getWindowManager())
    }

    /**
     * Adds the view with whatever windowLayoutParams holds, which stays null until create has run.
     */
    fun attachToWindow(view: View, manager: WindowManager) {
        manager.addView(view, windowLayoutParams)
        onAttachToWindow(view, manager)
    }
}
