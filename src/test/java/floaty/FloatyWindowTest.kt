/*
 * Drives a floating window through a script's ui object and FloatyService under Robolectric,
 * watching the views held by the shadow window manager. The callback returns a fixed guest view
 * and fills the test's own params from the ones it is given, so moves and resizes can be read off
 * params. addWindow adds through ui and then idles the main looper. The tests cover showing,
 * moving, changing flags, touch order, replacing the view, and a window that waits until the
 * service starts.
 */
package floaty

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import com.kkkkk.FloatyService
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.api.ui.FloatyWindow
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import scripting.builtIns
import scripting.runScript
import scripting.startedServices
import scripting.stopAndAwait

@RunWith(RobolectricTestRunner::class)
class FloatyWindowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val guest = View(app)
    private val params = WindowManager.LayoutParams()
    private var consumeTouches = false
    private val attached = ArrayList<View>()
    private val window = FloatyWindow(app, object : FloatyWindow.Callback {
        override fun onAttachToWindow(rootView: View, manager: WindowManager) {
            attached += rootView
        }
        override fun onCreateView(context: Context) = guest
        override fun onCreateWindowLayoutParams(layoutParams: WindowManager.LayoutParams) =
            params.apply { copyFrom(layoutParams) }
        // Returning consumeTouches lets each touch decide whether the callback keeps the event
        // from the guest view.
        override fun onTouchEvent(guestView: View, event: MotionEvent) = consumeTouches
    })
    private val service = Robolectric.buildService(FloatyService::class.java)
    /**
     * A getter, so every read fetches the window manager's current list of added views.
     */
    private val views get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun addWindow() {
        runScript().builtIns().ui.addFloatyWindow(window)
        // Runs the work the add posted to the main looper, so the window is attached before any
        // assert.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        service.destroy()
        stopAndAwait(true)
    }

    @Test
    fun windowShowsMovesAndChangesFlags() {
        service.create()
        addWindow()
        val decor = window.getWindowView()!!
        assertEquals(listOf(decor), views)
        assertEquals(views, attached)
        // The attached view must carry the very params object the callback returned, not a copy.
        assertSame(params, decor.layoutParams)
        window.getWindowBridge().updatePosition(10, 20)
        window.getWindowBridge().updateMeasure(30, 40)
        // After updatePosition(10, 20) and updateMeasure(30, 40), params must read x 10, y 20,
        // width 30, height 40.
        assertEquals(listOf(10, 20, 30, 40), params.run { listOf(x, y, width, height) })
        window.addFlags(FLAG_SECURE)
        // The flag is read from the view root, so the change must reach the attached window, not
        // only the params.
        assertEquals(FLAG_SECURE, decor.viewRootImpl.windowFlags and FLAG_SECURE)
        window.removeFlags(FLAG_SECURE)
        assertEquals(0, decor.viewRootImpl.windowFlags and FLAG_SECURE)
    }

    @Test
    fun callbackSeesTouchesBeforeTheView() {
        service.create()
        addWindow()
        var touched = false
        guest.setOnTouchListener { _, _ -> touched = true; true }
        fun touch(consume: Boolean) {
            consumeTouches = consume
            window.getWindowView()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        }
        // When the callback consumes the touch, the guest's listener must not run; when it
        // declines, the event reaches the guest.
        touch(true)
        assertFalse(touched)
        touch(false)
        assertTrue(touched)
    }

    @Test
    fun updateWindowViewReplacesTheView() {
        service.create()
        addWindow()
        val replacement = View(app)
        window.updateWindowView(replacement)
        val decor = window.getWindowView() as ViewGroup
        assertEquals(listOf(decor), views)
        // The window view stays the single attached view, and the replacement becomes its first
        // child.
        assertSame(replacement, decor.getChildAt(0))
    }

    @Test
    fun windowAddedBeforeTheServiceRunsAppearsWhenItStarts() {
        // No service.create() here, so the window is queued and a start of FloatyService is
        // requested.
        addWindow()
        assertTrue(FloatyService::class.java.name in startedServices())
        // Nothing is attached until onCreate creates the queued windows.
        assertEquals(0, views.size)
        service.create()
        assertEquals(listOf(window.getWindowView()), views)
    }
}
