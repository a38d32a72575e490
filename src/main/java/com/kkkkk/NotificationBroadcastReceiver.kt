/*
 * Declares a broadcast receiver whose onReceive ignores every intent.
 */
package com.kkkkk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
