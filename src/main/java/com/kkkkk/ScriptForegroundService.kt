/*
 * Lets callers switch the started service in and out of the foreground. start only sends a start
 * intent. onCreate publishes the instance and onDestroy clears it, so instance stays null until
 * the system has created the service. setForegroundEnabled is called on that instance: false
 * leaves the foreground and removes the notification, while true builds a low-importance
 * notification and calls startForeground with ID 1.
 */
package com.kkkkk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Keeps running scripts alive; in the foreground, with a notification, when a script asks. */
class ScriptForegroundService : Service() {
    companion object {
        private const val CHANNEL_ID = "script_foreground"

        var instance: ScriptForegroundService? = null
            private set

        fun start(context: Context) {
            context.startService(Intent(context, ScriptForegroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun setForegroundEnabled(foreground: Boolean) {
        if (!foreground) {
            return stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // From Android O a notification must name a channel, so the channel is registered before
        // the builder that takes its ID.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Running scripts", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            // Before O there are no channels, so the builder without a channel ID is the only
            // choice.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Scripts are running").build())
    }
}
