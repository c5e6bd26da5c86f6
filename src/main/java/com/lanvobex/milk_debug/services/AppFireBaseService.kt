/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming push is logged, passed to the App's
 * onPushReceived, and then shown as a notification with the message's notification body, or an
 * empty string when it has none.
 */
package com.lanvobex.milk_debug.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanvobex.milk_debug.App
import com.lanvobex.milk_debug.ui.push.showNewVisNotification

class AppFireBaseService : FirebaseMessagingService() {
    /**
     * Resolved on first use; the cast throws if the application class is not App.
     */
    private val app by lazy { application as App }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: ")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "onNewToken: $token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: ")
        super.onMessageReceived(message)
        app.onPushReceived(message)
        showNewVisNotification(message.notification?.body ?: "")
    }

    companion object {
        private const val TAG = "AppFireBaseService"
    }
}
