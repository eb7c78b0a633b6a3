// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (needs Play services and Google's servers): one token per process, pushes delivered in this JVM.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** The registration token of this process; the same value on every call. */
    val token: Task<String>
        get() = Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN: String = UUID.randomUUID().toString()
        private val INSTANCE = FirebaseMessaging()

        /** The messaging service that is running (set by its onCreate), if any. */
        @Volatile
        internal var runningService: FirebaseMessagingService? = null

        @JvmStatic
        fun getInstance(): FirebaseMessaging = INSTANCE

        /**
         * Sends a push to [token]. Only this process's token is reachable: for it the message is handed to the
         * messaging service's onMessageReceived on the main thread and true is returned; any other token gets false.
         */
        @JvmStatic
        fun deliver(token: String, data: Map<String, String>, from: String?): Boolean {
            if (token != TOKEN) return false
            Handler(Looper.getMainLooper()).post {
                runningService?.onMessageReceived(RemoteMessage(data, from))
            }
            return true
        }
    }
}
