// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base of the app's messaging service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    override fun onCreate() {
        super.onCreate()
        FirebaseMessaging.runningService = this
    }

    override fun onDestroy() {
        if (FirebaseMessaging.runningService === this) FirebaseMessaging.runningService = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Called on the main thread for each push sent to this process's token. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** Called when the registration token changes; this stand-in's token never does. */
    open fun onNewToken(token: String) {}
}
