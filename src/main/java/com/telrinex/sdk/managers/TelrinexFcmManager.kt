package com.telrinex.sdk.managers

import com.telrinex.sdk.dataModels.TelrinexFcmNotification
import com.telrinex.sdk.internal.SdkKoinHolder

/**
 * Both methods are plain, non-suspending calls, so the messaging service callbacks shown below can
 * call them directly. from is nullable, so the message's sender can be passed on as it is.
 */
interface TelrinexFcmManager {
    /**
     * Will be called every time a push message is received.
     * @param data is the map received from firebaseMessage.data
     * @param from is the String with the senderId received from firebaseMessage.from
     * @return [TelrinexFcmNotification] value indicating if the request was successfully interpreted and excecuted.
     *
     * IMPORTANT: This has to be added in the firebaseMessageService when a message is received
     * override fun onMessageReceived(firebaseMessage: RemoteMessage) {
     *      TelrinexFcmManager.instance.onTelrinexFcmNotificationReceived(firebaseMessage.data, firebaseMessage.from)
     * }
     * */
    fun onTelrinexFcmNotificationReceived(data: Map<String, String>, from: String?): TelrinexFcmNotification

    /**
     * This should be called whenever FCM update its token to make Sdk aware of it
     * @param token is the new FCM token
     *
     * IMPORTANT: This has to be added in the firebaseMessageService when a new token is received
     * override fun onNewToken(token: String) {
     *      TelrinexFcmManager.instance.handleTokenRefresh(token)
     * }
     * */
    fun handleTokenRefresh(token: String)

    /**
     * instance is looked up through SdkKoinHolder each time it is read.
     */
    companion object {
        val instance: TelrinexFcmManager
            get() = SdkKoinHolder.getKoin().get()
    }
}
