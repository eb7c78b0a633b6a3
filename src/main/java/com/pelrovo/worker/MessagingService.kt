package com.pelrovo.worker

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.telrinex.sdk.managers.TelrinexFcmManager

/** Hands each push and each new registration token to the SDK, as TelrinexFcmManager's doc asks. */
class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        TelrinexFcmManager.instance.onTelrinexFcmNotificationReceived(message.data, message.from)
    }

    override fun onNewToken(token: String) {
        TelrinexFcmManager.instance.handleTokenRefresh(token)
    }
}
