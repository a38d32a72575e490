/*
 * Declares a notification listener service adding nothing to the platform's.
 */
package com.kkkkk

class NotificationListenerService : android.service.notification.NotificationListenerService()
