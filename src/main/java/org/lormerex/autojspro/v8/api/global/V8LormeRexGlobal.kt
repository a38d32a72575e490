/*
 * Exposes Android, Glide image loading, script-engine control, OpenCV helpers and datastores to
 * scripts through @Keep classes that BuiltInObjects gathers for one runtime. The outer object
 * holds per-runtime state: the event loop, a context wrapper, the host and emit handles, an
 * optional engine, and a map that tracks each activity name as either a queue of pending callbacks
 * or a loaded creator function. addActivityCallback and UI.onLoaded meet through that map, so
 * callbacks registered before or after an activity's creator arrives both receive it. close
 * releases the host, emit and every loaded creator function.
 */
package org.lormerex.autojspro.v8.api.global

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.annotation.Keep

import appcontext.AppContextProvider

import callback.Callback

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.kkkkk.FloatyService
import com.kkkkk.NotificationBroadcastReceiver
import com.kkkkk.NotificationListenerService
import com.kkkkk.ScriptForegroundService
import com.stardust.lormerex.core.image.CvExt
import com.stardust.lormerex.core.ui.aapt.Aapt2
import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.execution.ExecutionConfig
import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.execution.isRelease
import com.stardust.lormerex.runtime.api.Images
import com.stardust.lormerex.script.ScriptSource

import eventloop.EventLoop

import floaty.FloatyWindow

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.api.accessibility.AccessibilityGlobals
import org.lormerex.autojspro.v8.api.app.ApplicationGlobals
import org.lormerex.autojspro.v8.api.datastore.Datastore
import org.lormerex.autojspro.v8.internal.ui.V8AndroidContext
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.opencv.android.Utils
import org.opencv.core.Point

import scripting.ScriptEngineService

import storage.DataStores

class V8LormeRexGlobal(private val plutoJS: PlutoJS) {
    val handler = plutoJS.eventLoop
    private val androidContext = V8AndroidContext(AppContextProvider.getApplication())
    /**
     * Keyed by activity name. A missing key means nothing has been registered yet,
     * PendingCallbacks means callbacks are waiting, and LoadedActivity means the creator is known.
     */
    private val activityCallbacks = HashMap<String, ActivityState>()

    /**
     * Both are assigned after construction; close checks only host, so emit is expected to be set
     * whenever host is.
     */
    lateinit var host: V8Object
    lateinit var emit: V8Function
    var scriptEngine: ScriptEngine<*>? = null

    companion object {
        /**
         * Lives in the companion, so every instance shares it. It is preloaded with the class
         * names of the notification receiver and listener service under fixed keys.
         */
        val globalProperties = ConcurrentHashMap<String, Any>().apply {
            put("class.notification_broadcast_receiver", NotificationBroadcastReceiver::class.java.name)
            put("class.notification_listener_service", NotificationListenerService::class.java.name)
        }
    }

    @Keep
    @Suppress("unused")
    inner class BuiltInObjects(plutoJS: PlutoJS) {
        val ui = UI(plutoJS)
        val accessibilityGlobals = AccessibilityGlobals(plutoJS)
        val androidContext: Context = this@V8LormeRexGlobal.androidContext
        val application: Application = AppContextProvider.getApplication()
        val applicationGlobals = ApplicationGlobals(plutoJS)
        /**
         * HashMap(map) copies the shared properties when this object is built, so entries added to
         * globalProperties later are not seen here, and script changes do not reach the shared
         * map.
         */
        val properties = HashMap(globalProperties)
        val engineService = EngineService()
        val scriptService = ScriptService()
        val imgproc = Imgproc()
        val datastoreManager = DatastoreManager()

        fun isReleaseMode(): Boolean {
            // Returns false when there is no engine or the engine has no "execution.config" tag;
            // otherwise isRelease decides from the stored config.
            return isRelease(scriptEngine?.getTag("execution.config") as ExecutionConfig? ?: return false)
        }

        fun version(): String {
            return "Pro 9.3.11-0"
        }
    }

    @Keep
    @Suppress("unused")
    inner class EngineService {
        fun newExecutionConfig(): ExecutionConfig {
            return ExecutionConfig()
        }

        fun myEngine(): ScriptEngine<*>? {
            return scriptEngine
        }

        fun getRunningEngines(): MutableSet<ScriptEngine<ScriptSource>> {
            // Returns the engine manager's set, cast to the script-source element type.
            return ScriptEngineService.instance.engineManager.engines as MutableSet<ScriptEngine<ScriptSource>>
        }

        fun execute(task: ScriptExecutionTask): ScriptExecution {
            return ScriptEngineService.instance.execute(task)
        }

        fun stopAll(isForce: Boolean) {
            // isForce selects forceStopAll; otherwise the milder stopAll is used.
            if (isForce) {
                ScriptEngineService.instance.forceStopAll()
            } else {
                ScriptEngineService.instance.stopAll()
            }
        }

        fun executor(): Executor {
            return plutoJS.eventLoop.executor
        }

        fun handler(): EventLoop.LoopHandler {
            return plutoJS.eventLoop.handler
        }
    }

    @Keep
    @Suppress("unused")
    inner class UI(private val plutoJS: PlutoJS) {
        fun clearMemoryCache() {
            // Glide expects clearMemory on the main thread, so this runs synchronously on the
            // caller's thread.
            Glide.get(androidContext).clearMemory()
        }

        fun clearDiskCache() {
            // Glide rejects clearDiskCache on the main thread, so the call is moved to an IO
            // coroutine; it is fire-and-forget and returns before the cache is cleared.
            GlobalScope.launch(Dispatchers.IO) {
                Glide.get(androidContext).clearDiskCache()
            }
        }

        /**
         * Created on first access and then reused by this UI instance.
         */
        val aapt2: Aapt2 by lazy {
            Aapt2()
        }

        fun addFloatyWindow(window: FloatyWindow) {
            FloatyService.addWindow(window)
        }

        fun loadImageBitmap(
            view: View,
            uri: String,
            callback: (Bitmap?, Throwable?) -> Drawable?
        ) {
            // Failure reaches the callback through the request listener as (null, error), and
            // success reaches it through the custom target as (bitmap, null). The Drawable the
            // callback returns is ignored.
            Glide.with(view).asBitmap()
                .load(uri)
                .listener(bitmapRequestListener(callback))
                .into(bitmapTarget(view, callback))
        }

        fun loadImageDrawable(
            view: View,
            uri: String,
            callback: (Drawable?, Throwable?) -> Drawable?,
        ) {
            // Uses the same split as loadImageBitmap: the listener reports failures and the target
            // reports the loaded drawable.
            Glide.with(view)
                .asDrawable()
                .load(uri)
                .listener(drawableRequestListener(callback))
                .into(drawableTarget(view, callback))
        }

        fun loadImageInto(
            imageView: ImageView,
            uri: String,
            callback: Callback<Throwable>
        ) {
            // Glide sets the drawable on the view itself; the callback is invoked only on failure,
            // with the GlideException, which may be null.
            Glide.with(imageView)
                .asDrawable()
                .load(uri)
                .listener(imageLoadListener(callback))
                .into(imageView)
        }

        /**
         * Any callbacks queued by addActivityCallback run now, in the order they were added, with
         * the same twin. The entry is then replaced by LoadedActivity, so callbacks added later
         * get the twin at once. Calling this again for the same name replaces the stored function.
         */
        fun onLoaded(activityName: String, callback: V8Function) {
            val state = activityCallbacks[activityName]
            val activityCreator = callback.twin()
            if (state is ActivityState.PendingCallbacks) {
                state.callbacks.forEach { it.invoke(activityCreator) }
            }
            activityCallbacks[activityName] = ActivityState.LoadedActivity(activityCreator)
        }

        fun cancelImageRequest(view: View) {
            Glide.with(view).clear(view)
        }

        private fun bitmapRequestListener(callback: (Bitmap?, Throwable?) -> Drawable?) =
            object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    callback(null, e)
                    // Returning false lets Glide go on to the target's onLoadFailed, which does
                    // nothing, so the error is reported only once, here.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false is required so that Glide still delivers the resource to
                    // bitmapTarget, which is where the callback receives it.
                    return false
                }
            }

        private fun bitmapTarget(view: View, callback: (Bitmap?, Throwable?) -> Drawable?) =
            object : CustomViewTarget<View, Bitmap>(view) {
                override fun onLoadFailed(errorDrawable: Drawable?) {}

                override fun onResourceCleared(placeholder: Drawable?) {}

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    callback(resource, null)
                }
            }

        private fun drawableRequestListener(callback: (Drawable?, Throwable?) -> Drawable?) =
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    callback(null, e)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets drawableTarget receive the resource.
                    return false
                }
            }

        private fun drawableTarget(view: View, callback: (Drawable?, Throwable?) -> Drawable?) =
            object : CustomViewTarget<View, Drawable>(view) {
                override fun onLoadFailed(errorDrawable: Drawable?) {}

                override fun onResourceCleared(placeholder: Drawable?) {}

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    callback(resource, null)
                }
            }

        private fun imageLoadListener(callback: Callback<Throwable>) =
            object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    callback.call(e)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the drawable into the ImageView.
                    return false
                }
            }
    }

    private sealed interface ActivityState {
        class PendingCallbacks : ActivityState {
            val callbacks = ArrayList<(V8Function) -> Unit>()
        }

        class LoadedActivity(val function: V8Function) : ActivityState
    }

    fun addActivityCallback(activityName: String, callback: (V8Function) -> Unit) {
        // getOrPut creates an empty queue for a name not yet seen. Example: A and B added before
        // onLoaded are both queued, then run in that order; C added afterwards runs immediately.
        val state = activityCallbacks.getOrPut(activityName) {
            ActivityState.PendingCallbacks()
        }
        if (state is ActivityState.LoadedActivity) {
            callback.invoke(state.function)
        } else if (state is ActivityState.PendingCallbacks) {
            state.callbacks.add(callback)
        }
    }

    @Keep
    @Suppress("unused")
    class Imgproc {
        companion object {
            // Utils keeps this native converter non-public, so it is reached through reflection
            private val nMatToBitmap2 = Utils::class.java
                .getDeclaredMethod("nMatToBitmap2", java.lang.Long.TYPE, Bitmap::class.java, java.lang.Boolean.TYPE)
                .apply {
                    // Opens the non-public method so that invoke does not fail with an access
                    // error.
                    isAccessible = true
                }
        }

        fun initIfNeeded() {
            Images.initOpenCvIfNeeded()
        }

        /**
         * addr is the native Mat address as a decimal string; a non-numeric value makes toLong
         * throw NumberFormatException.
         */
        fun matToBitmap(addr: String, width: Int, height: Int): Bitmap {
            initIfNeeded()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The last argument is OpenCV's premultiplyAlpha flag; false copies the alpha channel
            // without premultiplying the colour channels.
            nMatToBitmap2.invoke(null, addr.toLong(), bitmap, false)
            return bitmap
        }
        fun findMultiColorsOfMat(
            mat: String,
            firstColor: Int,
            points: Array<Any?>,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
            threshold: Int,
            dir: Int,
            rotation: Int
        ): Point? {
            // OpenCV is loaded before the native call, as in every method of this class.
            initIfNeeded()
            // Each entry of points is cast to Int, so a null or non-Int element, such as a Double,
            // throws ClassCastException before the native search starts. A null result means no
            // match was found.
            return CvExt.nativeFindMultiColorsOfMat(mat.toLong(), firstColor, points.map { it as Int }.toIntArray(), x, y, width, height, threshold, dir, rotation)
        }
        fun findColorOfMat(mat: String, color: Int, x: Int, y: Int, width: Int, height: Int, threshold: Int): Point? {
            initIfNeeded()
            // Searches the given rectangle of the Mat for color within threshold and returns the
            // match point, or null.
            return CvExt.nativeFindColorOfMat(mat.toLong(), color, x, y, width, height, threshold)
        }
    }

    @Keep
    @Suppress("unused")
    class ScriptService {
        private fun getService(): ScriptForegroundService? {
            return ScriptForegroundService.instance
        }

        fun setForeground(foreground: Boolean) {
            // Does nothing when no foreground service instance exists.
            getService()?.setForegroundEnabled(foreground)
        }
    }

    fun close() {
        // host and emit are closed only when host was set, so closing an object that was never
        // fully set up does not throw.
        if (this::host.isInitialized) {
            host.close()
            emit.close()
        }
        // Only loaded creator functions hold handles that are closed here; pending callback queues
        // are simply left in the map.
        activityCallbacks.entries.forEach {
            (it.value as? ActivityState.LoadedActivity)?.function?.close()
        }
    }

    @Keep
    @Suppress("unused")
    inner class DatastoreManager {
        fun createDatastore(name: String, fs: ByteArray?): Datastore {
            // Opens the store named name through DataStores and wraps it with the same name and
            // the optional fs bytes.
            return Datastore(DataStores.getDataStore(androidContext, name), name, fs)
        }

        fun newOp(op: Int, id: String?, value: String?): Datastore.Operation {
            return Datastore.Operation(op, id, value)
        }
    }
}
