/*
 * Creates floating windows on a live service instance. addWindow creates the window at once if an
 * instance is set; otherwise it queues the window and asks the Application to start this service.
 * onCreate creates each queued window and empties the queue. The instance is set in onCreate and
 * cleared in onDestroy.
 */
package com.kkkkk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import appcontext.AppContextProvider
import floaty.FloatyWindow
import java.util.concurrent.CopyOnWriteArrayList

/** Hosts the floating windows; a window added before it runs is created when it is. */
class FloatyService : Service() {
    companion object {
        private var instance: FloatyService? = null
        private val waitingWindows = CopyOnWriteArrayList<FloatyWindow>()

        fun addWindow(window: FloatyWindow) {
            // The return inside let ends addWindow once the window is created, so that window is
            // neither queued nor starts the service.
            instance?.let { return window.create(it) }
            waitingWindows.add(window)
            val app = AppContextProvider.getApplication()
            app.startService(Intent(app, FloatyService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        waitingWindows.forEach { it.create(this) }
        waitingWindows.clear()
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
