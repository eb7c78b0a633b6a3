/*
 * Session launches the app against a backend server whose JSON it can rewrite, records the events
 * the module emits, and offers helpers that run the app until a promise or a suspending call
 * finishes. DutyTest uses it to check going on and off duty, the location and active-task rules
 * that refuse the change, driver updates and photo upload. Each test builds its own Session, and
 * stop shuts its server down afterwards.
 */
package com.pelrovo.worker

import android.Manifest
import android.content.Context
import android.location.LocationManager
import backend.BackendServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.plain
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.pelrovo.onfleetsdk.RNTelrinexSDKModule
import com.telrinex.internal.LocationTracking
import com.telrinex.sdk.internal.SdkKoinHolder
import java.util.concurrent.ConcurrentHashMap
import com.telrinex.sdk.dataModels.UpdateDriverResponse
import com.telrinex.sdk.dataModels.Vehicle
import com.telrinex.sdk.dataModels.VehicleType
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app started against the backend stand-in, the events the module emitted (last of each name). */
@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
internal class Session(edit: (String) -> String = { it }) {
    // edit rewrites the server's JSON text before it starts, for example turning "onDuty": false
    // into true; the default keeps the text unchanged.
    val server: BackendServer = WorkerApp.startServer(edit)
    val module: RNTelrinexSDKModule = WorkerApp.launch()
    // A concurrent map, because events can arrive on app threads while the test reads. Each name
    // keeps only its latest data, and null data is stored as "null" because the map refuses null
    // values.
    val events = ConcurrentHashMap<String, Any>()
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        module.reactApplicationContext.deviceEventEmitter = RCTDeviceEventEmitter { name, data -> events[name] = plain(data) ?: "null" }
    }

    /** Calls [method] as JavaScript would and runs the app until its promise settles: the resolved value or "CODE message". */
    fun call(method: (Promise) -> Unit): Any? {
        var result: Any? = null
        var settled = false
        method(object : Promise {
            override fun resolve(value: Any?) { result = value; settled = true }
            override fun reject(code: String, message: String?) { result = "$code $message"; settled = true }
        })
        // The promise's callbacks only record the outcome; the app has to be driven, for up to 30
        // s, before either one fires.
        assertTrue("promise settled", WorkerApp.runUntil(30000) { settled })
        return result
    }

    /** Does what the device's user would: grants location permission and turns location on. */
    fun allowLocation() {
        // Both the fine and the coarse permissions are granted, and location is switched on in the
        // shadow LocationManager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
    }

    fun login() {
        assertEquals("harbor-dana", call { module.login(WritableNativeMap().apply { putString("phoneNumber", "15550100001"); putString("password", "harbor-dana") }, it) })
        // The first tasks event is taken as the sign that login finished loading data.
        assertTrue("logged in", WorkerApp.runUntil { events.containsKey("tasks") })
        // A duty change made while the refetch that follows a login runs is overwritten by the driver it fetched:
        // a refetch of our own waits for that one (fetches take turns).
        await { CoreManager.instance.refetchData() }
    }

    /** Runs a suspending SDK call on a background thread while the app runs, and returns its result. */
    fun <T> await(block: suspend () -> T): T {
        // Running on Dispatchers.IO keeps the block off the thread that runUntil uses to drive the
        // app; getCompleted rethrows the block's exception, which is why callers that expect a
        // failure wrap the block in runCatching.
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        assertTrue("call finished", WorkerApp.runUntil(30000) { job.isCompleted })
        return job.getCompleted()
    }

    fun driverEvent(key: String) = (events["driver"] as? Map<*, *>)?.get(key)

    fun shutdown() = server.shutdown()
}

@RunWith(RobolectricTestRunner::class)
class DutyTest {
    private lateinit var app: Session

    @After
    fun stop() = app.shutdown()

    @Test
    fun setOnDutyChangesTheServersDutyStatusAndTheDriverEvent() {
        app = Session()
        // Before login the module rejects with UNAUTHORIZED.
        assertEquals("UNAUTHORIZED must be logged in", app.call { app.module.setOnDuty(true, it) })
        // The SDK called with no driver yet throws; the next call still changes the duty status.
        assertTrue(app.await { runCatching { DriverManager.instance.setDriverOnDutyStatus(true) } }.isFailure)
        app.allowLocation()
        app.login()
        // Once logged in with location allowed, the change resolves with null and shows up both in
        // the server's record for w1 and in the next driver event.
        assertEquals(null, app.call { app.module.setOnDuty(true, it) })
        assertTrue(app.server.dutyStatus("w1"))
        assertTrue(WorkerApp.runUntil { app.driverEvent("isOnDuty") == true })
        assertEquals(null, app.call { app.module.setOnDuty(false, it) })
        assertFalse(app.server.dutyStatus("w1"))
        assertTrue(WorkerApp.runUntil { app.driverEvent("isOnDuty") == false })
    }

    @Test
    fun goingOnDutyNeedsLocationPermissionAndLocationOn() {
        app = Session()
        app.login()
        // Without location permission the change is refused, and granting permission while
        // location is switched off gets the same error code.
        assertEquals("SET_ON_DUTY_ERROR Could not change duty status: LOCATION_PERMISSION_ERROR", app.call { app.module.setOnDuty(true, it) })
        app.allowLocation()
        shadowOf(app.locationManager).setLocationEnabled(false)
        assertEquals("SET_ON_DUTY_ERROR Could not change duty status: LOCATION_PERMISSION_ERROR", app.call { app.module.setOnDuty(true, it) })
        // Neither refusal changed the server's duty status.
        assertFalse(app.server.dutyStatus("w1"))
    }

    @Test
    fun goingOffDutyStopsRetryingForLocationPermission() {
        // The server's data starts this worker on duty and no permission is granted, so after
        // login the tracker keeps retrying for permission; its toString exposes that flag.
        app = Session { it.replaceFirst("\"onDuty\": false", "\"onDuty\": true") }
        app.login()
        val tracking = SdkKoinHolder.getKoin().get<LocationTracking>()
        assertTrue(WorkerApp.runUntil { "retryLocationPermissionExecutor = true" in tracking.toString() })
        assertEquals(null, app.call { app.module.setOnDuty(false, it) })
        assertTrue(WorkerApp.runUntil { "retryLocationPermissionExecutor = false" in tracking.toString() })
    }

    @Test
    fun goingOffDutyWithAnActiveTaskIsRefused() {
        app = Session()
        app.allowLocation()
        app.login()
        assertEquals(null, app.call { app.module.setOnDuty(true, it) })
        assertEquals(null, app.call { app.module.startTask("t1", it) })
        // With t1 started, going off duty is refused with ACTIVE_TASK_ERROR, and the server still
        // has the worker on duty.
        assertEquals("SET_ON_DUTY_ERROR Could not change duty status: ACTIVE_TASK_ERROR", app.call { app.module.setOnDuty(false, it) })
        assertTrue(app.server.dutyStatus("w1"))
    }

    @Test
    fun updateDriverChangesNamePhoneAndVehicleAndRefusesAPhoneInUse() {
        app = Session()
        app.login()
        val dana = DriverManager.instance.driver
        // Changes name, phone and vehicle at once; the vehicle's third value is sent as null.
        val changed = dana.copy(name = "Dana R.", phone = "15550100009", vehicle = Vehicle(VehicleType.BICYCLE, "Blue bike", null, "blue"))
        assertEquals(UpdateDriverResponse.SUCCESS, app.await { DriverManager.instance.updateDriver(changed) })
        assertTrue(WorkerApp.runUntil { app.driverEvent("name") == "Dana R." })
        DriverManager.instance.driver.let {
            assertEquals("15550100009", it.phone)
            // The null third value did not clear the stored one: the driver comes back with a
            // non-null value there.
            assertEquals(Vehicle(VehicleType.BICYCLE, "Blue bike", "7ABC123", "blue"), it.vehicle)
        }
        val taken = DriverManager.instance.driver.copy(phone = "15550100002")
        // A phone number another worker already uses is refused with PHONE_NUMBER_IN_USE, and the
        // local driver's phone stays as it was.
        assertEquals(UpdateDriverResponse.PHONE_NUMBER_IN_USE, app.await { DriverManager.instance.updateDriver(taken) })
        assertEquals("15550100009", DriverManager.instance.driver.phone)
    }

    @Test
    fun uploadDriverProfilePhotoPostsTheImageThroughWorkManager() {
        app = Session()
        app.login()
        val photo = File.createTempFile("profile", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)); deleteOnExit() }
        app.await { DriverManager.instance.uploadDriverProfilePhoto(photo.path) }
        // The upload finishes in the background, so each pass refetches the driver until it
        // carries an image ID.
        assertTrue(WorkerApp.runUntil {
            app.await { CoreManager.instance.refetchData() }
            DriverManager.instance.driver.imageId != null
        })
        assertEquals(listOf<Byte>(1, 2, 3, 4), app.server.upload(DriverManager.instance.driver.imageId!!)!!.toList())
    }
}
