/*
 * Exercises the SDK's private manager with the WorkerApp harness and the withDana login helper
 * from PushTest.kt. It covers analytics period selection and storage, chat contacts and
 * organization flags, reminders from active-task location tracking, network state subscriptions
 * and a web-socket diff. Most tests edit the seed JSON as plain text before the server starts, so
 * each replaced fragment must match the seed exactly or the edit does nothing. Results that arrive
 * asynchronously are observed either by collecting flows on GlobalScope or by polling
 * WorkerApp.runUntil while the app's loopers run.
 */
package com.pelrovo.worker

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import com.telrinex.sdk.internal.unreleasedInterfaces.AnalyticsPeriod
import com.telrinex.sdk.internal.unreleasedInterfaces.AnalyticsPeriod.*
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager.AnalyticsResponse
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager.AnalyticsResponseStatus.*
import com.telrinex.sdk.managers.DriverManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateSdkTest {
    /**
     * A getter rather than a stored field, so each use reads whatever instance exists after
     * launch.
     */
    private val sdk get() = PrivateSDKManager.instance

    @Test
    fun analyticsForEachPeriodAreFetchedAndStoredAndAnOldPeriodAsksForAnUpgrade() =
        withDana({ it.replaceFirst("{", """{ "analyticsPeriods": ["week", "month", "custom"],""") }) { server ->
            val seen = CopyOnWriteArrayList<AnalyticsResponse>()
            // Collects every analytics emission for the whole test. It is cancelled at the end so
            // it does not outlive the test.
            val job = GlobalScope.launch { sdk.analyticsFlow.collect { seen += it } }
            // Clears earlier emissions, requests the period and waits for an emission of that same
            // period. The emission must either succeed with non-empty data or ask for an upgrade.
            // select then returns the latest emission, and a timeout fails the assertion.
            fun select(period: AnalyticsPeriod, from: Long = 0, to: Long = 0): AnalyticsResponse {
                seen.clear()
                await { sdk.setAnalyticsPeriod(period, from, to) }
                assertTrue(WorkerApp.runUntil { seen.lastOrNull()?.let { it.period == period && (it.status == SUCCESS && it.data != "" || it.status == UPGRADE_REQUIRED) } == true })
                return seen.last()
            }
            for (period in listOf(Today, Yesterday, Week, Month)) assertEquals(period.name, SUCCESS, select(period).status)
            // Counts analytics fetches so far. Selecting Week a second time must not add a fetch,
            // so the repeated result comes from storage.
            val fetches = server.served().count { it == "GET analytics/worker" }
            assertTrue(select(Week).data.contains("\"tasksCompleted\":"))
            assertEquals(fetches, server.served().count { it == "GET analytics/worker" })
            val to = System.currentTimeMillis()
            // The range starts 40 days back, 40 × 86,400,000 ms, and the returned data must echo
            // that startTimestamp.
            val custom = select(Custom, to - 40 * 86_400_000L, to)
            assertTrue(custom.data, custom.status == SUCCESS && custom.data.contains("\"startTimestamp\":${to - 40 * 86_400_000L}"))
            // Year must answer UPGRADE_REQUIRED, while the four periods selected earlier succeed.
            assertEquals(UPGRADE_REQUIRED, select(Year).status)
            // Reads the Room row stored for the Custom period directly, so the test checks what
            // was persisted and not only what was emitted.
            val stored = await { SdkKoinHolder.getKoin().get<TelrinexRoomDatabase>().getAnalyticsDao().getAnalyticsFlow("Custom").first() }
            assertEquals(custom.data, stored.single().data)
            job.cancel()
        }

    @Test
    fun chatContactsTokenAndOrganizationFlags() = withDana({
        it.replace("\"chat\": true", "\"chat\": true, \"zendrive\": true")
            .replace("\"blockCameraRollOnDropoff\": true", "\"blockCameraRollOnDropoff\": true, \"zendriveSDKKey\": \"zk-1\", \"scanditSDKKey:ANDROID\": \"sk-1\"")
    }) {
        val contacts = await { sdk.getChatContacts() }
        // Contacts must come in this order, and only a1 may be an administrator.
        assertEquals(listOf("w2", "w3", "a1"), contacts.map { it.id })
        assertEquals(listOf("a1"), contacts.filter { it.isAdmin }.map { it.id })
        assertTrue(await { sdk.twilioToken() }.startsWith("chat"))
        assertTrue(sdk.isChatEnabled && sdk.isExtendedAnalyticsEnabled && sdk.isZendriveEnabled)
        assertEquals("zk-1" to "sk-1", sdk.zendriveKey to sdk.scanditKey)
        // 90 days expressed in milliseconds.
        assertEquals(90 * 86_400_000L, sdk.maximumAnalyticsDataRange)
        assertEquals("support@harbor-deliveries.example", sdk.driverSupportEmail)
        assertEquals(PrivateSDKManager.DistanceUnits.Imperial, sdk.preferredDistanceUnits)
        // The login sent the number as digits only, and it is expected back in that form.
        assertEquals("15550100001", sdk.latestLoginPhoneNumber)
        assertFalse(sdk.isPendoSDKEnabled)
    }

    @Test
    fun trackingTheActiveTaskRemindsOnceAfterLeavingItsDestination() {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions are granted before the login, so the SDK can request location
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Robolectric's clock moves past the tracking request's interval before each fix.
        fun at(lat: Double, lng: Double) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each fix gets 5 m accuracy and the current wall-clock and elapsed-realtime
                // timestamps.
                latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
        }
        // Starts the worker on duty with t1 as the active task and removes t1 from the queued
        // list.
        withDana({
            it.replace(""""onDuty": false, "isResponding": false, "delayTime": 0, "location": [-122.4194, 37.7749],
      "activeTask": null, "tasks": ["t1", "t2", "t3"]""", """"onDuty": true, "isResponding": false, "delayTime": 0, "location": [-122.4194, 37.7749],
      "activeTask": "t1", "tasks": ["t2", "t3"]""")
        }) {
            var reminders = 0
            sdk.subscribeForCompleteTaskReminder(object : PrivateSDKManager.CompleteTaskReminderListener {
                override fun onRemindToCompleteTask() { reminders++ }
            })
            // The first fix must become both the SDK's last known location and the tracking
            // model's latitude for t1, with no reminder yet.
            at(37.7837, -122.4089)
            assertTrue(WorkerApp.runUntil { sdk.lastKnownLocation?.latitude == 37.7837 })
            // runCatching turns a read that throws into null, so polling continues until the
            // tracking model holds the fix.
            assertTrue(WorkerApp.runUntil { runCatching { sdk.locationTrackingModel.tLatitude }.getOrNull() == 37.7837 })
            assertEquals("t1", sdk.locationTrackingModel.tTaskId)
            assertEquals(0, reminders)
            // A fix about 330 m further north (0.003° of latitude) must bring the first reminder.
            at(37.7867, -122.4089)
            assertTrue(WorkerApp.runUntil { reminders == 1 })
            // Another fix and 500 ms of running must not add a second reminder.
            at(37.7900, -122.4089)
            WorkerApp.runFor(500)
            assertEquals(1, reminders)
        }
    }

    @Test
    fun networkStateReachesSubscribersUntilTheyUnsubscribe() {
        // Runs without a login: only the server and the app are started.
        val server = WorkerApp.startServer()
        try {
            WorkerApp.launch()
            val states = CopyOnWriteArrayList<NetworkState>()
            val listener = { state: NetworkState -> states += state; Unit }
            sdk.subscribeForNetworkStateUpdates(listener)
            // Subscribing must deliver one state at once, and that state must be connected.
            assertTrue(states.single() is NetworkState.ConnectedState)
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
            // Simulates a lost network by calling onLost on every callback registered with the
            // shadow ConnectivityManager. It needs an active network to exist.
            fun lose() = shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
            lose()
            assertTrue(WorkerApp.runUntil { states.size == 2 })
            assertEquals(NetworkState.NotConnectedState, states[1])
            // After unsubscribing, a further loss and 300 ms of running must leave the list at two
            // states.
            sdk.unsubscribeFromNetworkStateUpdates(listener)
            lose()
            WorkerApp.runFor(300)
            assertEquals(2, states.size)
            // With no session, nothing is pending upload and an unknown path is not scheduled.
            assertFalse(sdk.hasPendingAttachments())
            assertEquals(0, sdk.pendingAttachmentUploadsFuture.get().size)
            assertFalse(sdk.isUploadScheduled("/nowhere.jpg"))
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun aWebSocketDiffHandedInIsApplied() = withDana {
        // Hands a sync diff straight to the SDK. Its timeLastModified lies one minute ahead of the
        // test's clock, and the worker's name must change within 5000 ms.
        sdk.processWebSocketMessage("""{"channel":"sync","type":"diff","commitTime":1,"updates":[{"id":"w1","type":"update","collection":"workers",
            "data":{"name":"Dana R.","timeLastModified":${System.currentTimeMillis() + 60_000}}}]}""")
        assertTrue(WorkerApp.runUntil(5000) { DriverManager.instance.driver.name == "Dana R." })
    }
}
