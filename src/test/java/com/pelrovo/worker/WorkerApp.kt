package com.pelrovo.worker

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import backend.BackendServer
import com.facebook.react.ReactApplication
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.google.firebase.messaging.FirebaseMessaging
import com.pelrovo.onfleetsdk.RNTelrinexSDKModule
import com.telrinex.sdk.internal.SdkKoinHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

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
            // A push or a text reaches the phone a moment after the server sends it (a push that beat the server's
            // answer to the request that caused it would race the SDK's login statuses, which no phone sees).
            push = { token, data -> Thread { Thread.sleep(1000); FirebaseMessaging.deliver(token, data, "backend") }.start() },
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
        // Each test is a new process on a device; this JVM keeps the last test's app started (androidx.startup, WorkManager)
        // and the SDK's singles (its Koin module is a top-level val): close the old container so they go with it.
        runCatching { SdkKoinHolder.getKoin().run { get<CoroutineScope>().cancel(); close() } }
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        // A phone's network is validated (Robolectric's default is not, and WorkManager waits for that).
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelrovo.worker.androidx-startup")
        Robolectric.setupService(MessagingService::class.java)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        return host.nativeModules.filterIsInstance<RNTelrinexSDKModule>().single()
    }

    /**
     * Lets the app run for [millis]: the main looper's tasks run while the SDK's threads work, and its clock keeps
     * pace with the wall clock, so messages posted with a delay (WorkManager's initial delays) come due.
     */
    fun runFor(millis: Long) {
        var last = System.currentTimeMillis()
        val end = last + millis
        while (last < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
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
