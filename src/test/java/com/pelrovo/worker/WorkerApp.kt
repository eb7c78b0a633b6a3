package com.pelrovo.worker

import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import backend.BackendServer
import com.facebook.react.ReactApplication
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.google.firebase.messaging.FirebaseMessaging
import com.pelrovo.onfleetsdk.RNTelrinexSDKModule
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.internal.TelrinexInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays Android's and the outside world's part around the app under Robolectric: the backend stand-in on the
 * address telrinex.properties gives, its pushes delivered through the FCM stand-in and its texts as the SMS
 * retriever's broadcast, the content provider that starts the SDK, the messaging service and MainActivity.
 */
object WorkerApp {
    /** Starts the backend stand-in on the port telrinex.properties names, with the seed data [edit] gives. */
    fun startServer(edit: (String) -> String = { it }): BackendServer {
        val context = RuntimeEnvironment.getApplication()
        val port = File("src/main/assets/telrinex.properties").readText().substringAfter("baseUrl=http://127.0.0.1:").substringBefore("/").toInt()
        return BackendServer(edit(File("stubs/backend/seed.json").readText()),
            push = { token, data -> FirebaseMessaging.deliver(token, data, "backend") },
            // A text reaches the phone a moment after the server sends it.
            sms = { _, text ->
                Thread {
                    Thread.sleep(1000)
                    context.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(context.packageName)
                        .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                        .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text))
                }.start()
            }).start(port)
    }

    /** Starts the app as Android does and returns the bridge module that React Native created. */
    fun launch(): RNTelrinexSDKModule {
        val previous = runCatching { SdkKoinHolder.getKoin() }.getOrNull()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelrovo.worker.androidx-startup")
        // androidx.startup runs an initializer once per JVM: a later test starts the SDK afresh, as a new process would.
        previous?.run { get<CoroutineScope>().cancel(); close(); TelrinexInitializer().create(RuntimeEnvironment.getApplication()) }
        Robolectric.setupService(MessagingService::class.java)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        return host.nativeModules.filterIsInstance<RNTelrinexSDKModule>().single()
    }

    /** Lets the app run for [millis]: the main looper's tasks run while the SDK's threads work. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the app until [done] holds, for [millis] at most. */
    fun runUntil(millis: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) runFor(50)
        return done()
    }
}
