/*
 * Tests of location and status reporting against the backend server. They cover how locations
 * reach the server over the WebSocket, over HTTP or in a batch, that nothing is sent off duty,
 * location errors, battery status updates, polling, the task tracking kept in Room, and recovery
 * once the network returns. Each test builds its own Session, and stop shuts the server down.
 */
package com.pelrovo.worker

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.SystemClock
import com.telrinex.internal.StatusDataReporter
import com.telrinex.sdk.dataModels.RefetchDataResponse
import com.telrinex.sdk.dataModels.SDKError
import com.telrinex.sdk.dataModels.SDKErrorType
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.managers.CoreManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.google.firebase.messaging.FirebaseMessaging
import com.telrinex.internal.WebSocketManager
import com.telrinex.internal.FcmManager
import com.facebook.react.bridge.WritableNativeMap
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
class LocationTest {
    private lateinit var app: Session
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = app.shutdown()

    /** Logged in as w1 and on duty, with the last fix pushed every second and the data polled every 2 s. */
    private fun onDuty(edit: (String) -> String = { it }) {
        // Shortens intervals in the server's JSON: the location push goes from 30000 to 1000 ms
        // and the poll from 180000 to 2000 ms. The caller's edit runs afterwards, so it can turn
        // the poll back to 180000.
        app = Session { edit(it.replace("\"pushLocationInterval\": 30000", "\"pushLocationInterval\": 1000").replace("\"pollInterval\": 180000", "\"pollInterval\": 2000")) }
        app.allowLocation()
        app.login()
        assertEquals(null, app.call { app.module.setOnDuty(true, it) })
    }

    private fun fix(latitude: Double, longitude: Double) = shadowOf(app.locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })

    /**
     * The server stores a location as [longitude, latitude], so (37.77, -122.41) matches
     * "[-122.41,37.77]"; source tells websocket, http and batch sends apart.
     */
    private fun sent(latitude: Double, longitude: Double, source: String) = app.server.locations("w1")
        .any { it["source"].asString == source && it["location"].toString() == "[$longitude,$latitude]" }

    /**
     * A sticky broadcast stays readable by later registrations; with a scale of 100, level 80 is
     * read as 0.8.
     */
    private fun battery(level: Int) = context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))

    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun fixesReachTheServerOverTheWebSocketElseByHttpAndStopOffDuty() {
        onDuty()
        // Each pass sends a new location and gives the app 300 ms before checking the server's
        // records.
        assertTrue(WorkerApp.runUntil { fix(37.77, -122.41); WorkerApp.runFor(300); sent(37.77, -122.41, "websocket") })
        // Losing the network closes the socket: the fix goes by HTTP until it reconnects.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        assertTrue(WorkerApp.runUntil(4000) { sent(37.77, -122.41, "http") })
        assertEquals(null, app.call { app.module.setOnDuty(false, it) })
        val count = app.server.locations("w1").size
        fix(37.79, -122.43)
        WorkerApp.runFor(3000)
        // Off duty, a new location adds no record over three seconds.
        assertEquals(count, app.server.locations("w1").size)
    }

    @Test
    fun locationSettingsErrorsReachTheSdkErrorFlow() {
        // The server starts the worker on duty, and location is switched off before login, so
        // login leads into on-duty tracking with location off.
        app = Session { it.replaceFirst("\"onDuty\": false", "\"onDuty\": true") }
        val errors = CopyOnWriteArrayList<SDKError>()
        GlobalScope.launch { CoreManager.instance.sdkErrorFlow().collect { errors.add(it) } }
        app.allowLocation()
        shadowOf(app.locationManager).setLocationEnabled(false)
        app.login()
        assertTrue(WorkerApp.runUntil { errors.any { it.type == SDKErrorType.LOCATION_ERROR } })
    }

    @Test
    fun statusDataIsSentOnDutyAndAgainWhenTheBatteryLevelMoves() {
        battery(80)
        // No polling here: a poll's fetch may land after a duty change and restart the reporter, which reports anew.
        onDuty { it.replace("\"pollInterval\": 2000", "\"pollInterval\": 180000") }
        assertTrue(WorkerApp.runUntil { app.server.userData("w1")?.get("batteryLevel")?.asFloat == 0.8f })
        // The fetch that going on duty starts republishes the driver; a refetch of our own waits for it.
        app.await { CoreManager.instance.refetchData() }
        // The reporter's 10-minute tick, run at once.
        val tick = StatusDataReporter::class.java.getDeclaredMethod("sendStatusUpdate").apply { isAccessible = true }
        val reporter = SdkKoinHolder.getKoin().get<StatusDataReporter>()
        battery(50)
        tick.invoke(reporter)
        assertTrue(WorkerApp.runUntil { app.server.userData("w1")?.get("batteryLevel")?.asFloat == 0.5f })
        // The reporter keeps the level once the server's answer is back, a moment after the server stored it.
        WorkerApp.runFor(1000)
        val sends = app.server.served("PUT workers/w1/userData")
        battery(49)
        tick.invoke(reporter)
        WorkerApp.runFor(1000)
        // A move from 50 to 49 sends nothing: the count of userData PUTs is unchanged.
        assertEquals(sends, app.server.served("PUT workers/w1/userData"))
    }

    @Test
    fun dataIsPolledWhileOnDutyAndRefetchedOnRequest() {
        onDuty()
        val fetches = app.server.served("GET workers")
        // Polls within 15 s of a fetch are skipped, so the first one to fetch comes some 15 s later.
        assertTrue(WorkerApp.runUntil(25000) { app.server.served("GET workers") > fetches })
        val polled = app.server.served("GET workers")
        assertEquals(RefetchDataResponse.SUCCESS, app.await { CoreManager.instance.refetchData() })
        // A requested refetch makes exactly one more workers request.
        assertEquals(polled + 1, app.server.served("GET workers"))
    }

    @Test
    fun fixesThatFailToSendAreSentLaterAsABatch() {
        onDuty()
        app.server.failing = setOf("PUT workers/*/location")
        // Without the network the socket is closed, so the fix goes by HTTP, which fails and is buffered.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        val puts = app.server.served("PUT workers/w1/location")
        fix(37.70, -122.40)
        // The failed PUT still counts as served, which shows the attempt was made.
        assertTrue(WorkerApp.runUntil { app.server.served("PUT workers/w1/location") > puts })
        app.server.failing = setOf()
        fix(37.71, -122.40)
        // The next location after recovery brings the buffered one, sent with source batch.
        assertTrue(WorkerApp.runUntil { sent(37.70, -122.40, "batch") })
    }

    @Test
    fun theActiveTasksTrackingIsKeptInRoomAndSentWithItsCompletion() {
        onDuty()
        // Starts t2 so the app keeps tracking data for it.
        assertEquals(null, app.call { app.module.startTask("t2", it) })
        val dao = SdkKoinHolder.getKoin().get<TelrinexRoomDatabase>().getLocationTrackingDao()
        var i = 0
        assertTrue(WorkerApp.runUntil(20000) {
            // Each pass moves the location 0.001° north and waits 500 ms, until Room holds a
            // single record for t2 with a positive distance.
            fix(37.78 + i++ * 0.001, -122.41); WorkerApp.runFor(500)
            runBlocking { dao.getLocationTracking() }.singleOrNull()?.data?.let { it.tTaskId == "t2" && it.totalDistance > 0 } == true
        })
        val kept = runBlocking { dao.getLocationTracking() }.single().data
        assertEquals(null, app.call { app.module.completeTask("t2", WritableNativeMap().apply { putBoolean("isSuccess", true) }, it) })
        // Completing t2 sends its tracking with it: the start timestamp must match what Room held,
        // and the distance may only have grown.
        val info = app.server.completion("t2")!!.getAsJsonObject("localTrackingInfo")
        assertEquals(kept.taskStartedTimestamp, info["taskStartedTimestamp"].asLong)
        assertTrue(info["totalDistance"].asLong >= kept.totalDistance)
    }

    @Test
    fun reconnectingRefetchesReopensTheSocketAndResubmitsAFailedToken() {
        app = Session()
        app.server.failing = setOf("POST auth/gcm/regId")
        app.allowLocation()
        app.login()
        // The submission at login and the retry made when the listener was added both fail, so two
        // requests are counted.
        assertTrue(WorkerApp.runUntil { app.server.served("POST auth/gcm/regId") == 2 })
        assertEquals(null, app.call { app.module.setOnDuty(true, it) })
        val socket = SdkKoinHolder.getKoin().get<WebSocketManager>()
        assertTrue(WorkerApp.runUntil { socket.isSocketOpen() })
        app.server.failing = setOf()
        // The first retry ran at once when the listener was added (and failed); the next waits 2 minutes: make them pass.
        val fcm = SdkKoinHolder.getKoin().get<FcmManager>()
        // Zeroing the private lastSubmitTime makes the 2-minute wait count as already passed.
        FcmManager::class.java.getDeclaredField("lastSubmitTime").apply { isAccessible = true }.setLong(fcm, 0L)
        // The network and its capabilities are read before the loss, so the same ones can be
        // reported again on reconnect.
        val network = connectivity.activeNetwork!!
        val capabilities = connectivity.getNetworkCapabilities(network)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        assertTrue(WorkerApp.runUntil { !socket.isSocketOpen() })
        // Fetches within 15 s of the last one are skipped, the one on reconnect too.
        WorkerApp.runFor(15000)
        val fetches = app.server.served("GET workers")
        // No token is registered yet, since every attempt so far has failed.
        assertEquals(null, app.server.registrationToken("w1"))
        // Reporting capabilities for the network again acts as the reconnect.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        val token = FirebaseMessaging.getInstance().token.result
        // Reconnecting must refetch, reopen the socket and submit the current token.
        assertTrue(WorkerApp.runUntil { app.server.served("GET workers") > fetches && socket.isSocketOpen() && app.server.registrationToken("w1") == token })
    }
}
