/*
 * Runs Robolectric tests of the worker app's task features through the React Native bridge module,
 * `TasksManager`, `TasksCache` and `DriverManager`, against a local `BackendServer`. `LoggedIn`
 * does the setup: it starts the server, launches the app, records every event the module emits and
 * logs worker w1 in. Tests then call module methods through `call`, which keeps the app running
 * until the promise settles. They check the outcome in three places: the recorded events, the SDK
 * managers and the server's read accessors. A test that assigns `app` has its server shut down in
 * `@After`.
 */
package com.pelrovo.worker

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import backend.BackendServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.plain
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.JsonParser
import com.pelrovo.onfleetsdk.RNTelrinexSDKModule
import com.telrinex.sdk.dataModels.AttachmentUploadInfo
import com.telrinex.sdk.dataModels.SelfAssignResponse
import com.telrinex.sdk.dataModels.TaskMetadata
import com.telrinex.internal.LocationTrackingFacade
import com.telrinex.internal.SessionRepository
import com.telrinex.internal.TasksCache
import com.telrinex.sdk.internal.models.data.TaskInt
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.TasksManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Worker w1 logged in through the module, with the events it sent and location available for going on duty. */
class LoggedIn(edit: (String) -> String = { it }) {
    // Records a promise's outcome. `resolve` stores the `plain` form of its value, while `reject`
    // drops the code and keeps only the message, so refusals compare to message strings. Both
    // fields are `@Volatile` so the test thread polling in `call` sees writes made on whichever
    // thread settles the promise.
    class Result(@Volatile var value: Any? = null, @Volatile var settled: Boolean = false) : Promise {
        override fun resolve(value: Any?) { this.value = plain(value); settled = true }
        override fun reject(code: String, message: String?) { value = message; settled = true }
    }

    // Started before the app so that login can reach it; `edit` rewrites the seed JSON text before
    // the server parses it.
    val server: BackendServer = WorkerApp.startServer(edit)
    lateinit var module: RNTelrinexSDKModule
    // Every emitted event as name to payload, in arrival order; `last` and `count` read it while
    // the emitter may still be appending.
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        // If launch or login throws, the constructor fails and the test's `app` is never assigned,
        // so `@After` would skip the shutdown; the server is stopped here instead.
        try { module = WorkerApp.launch(); login() } catch (e: Throwable) { server.shutdown(); throw e }
    }

    private fun login() {
        // Installed before login so that every event from login onward is captured.
        module.reactApplicationContext.deviceEventEmitter = RCTDeviceEventEmitter { name, data -> events += name to plain(data) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // These credentials must match w1's phone and password in the seed.
        call { module.login(WritableNativeMap().apply { putString("phoneNumber", "15550100001"); putString("password", "harbor-dana") }, it) }
        // The login's refetch ends with the completed tasks fetched: later steps don't race its answers.
        WorkerApp.runUntil { last("tasks") != null && (last("completedTasks") as List<*>?).orEmpty().isNotEmpty() }
    }

    // Starts `method` with a fresh `Result` and runs the app for up to 30 s until it settles. It
    // returns the resolved value or the rejection message, so null means the promise resolved with
    // null.
    fun call(method: (Promise) -> Unit): Any? {
        val result = Result()
        method(result)
        WorkerApp.runUntil(30000) { result.settled }
        // The assertion message lists the event names seen so far, which helps when a promise
        // hangs.
        assertTrue("promise not settled; events ${events.map { it.first }}", result.settled)
        return result.value
    }

    // Gives null when `name` was never sent. Per-task events carry the id in the name, e.g.
    // "activeTaskById:t1".
    fun last(name: String): Any? = events.lastOrNull { it.first == name }?.second
    fun count(name: String) = events.count { it.first == name }
    // Throws if no "tasks" event has arrived; `login` waits for one, so it is present in every
    // test built on `LoggedIn`.
    fun tasks() = (last("tasks") as List<*>).map { it as Map<*, *> }
    fun driver() = last("driver") as Map<*, *>
    fun onDuty() = assertNull(call { module.setOnDuty(true, it) })

    // Feeds one GPS fix with 5 m accuracy, then runs the app for 300 ms so the SDK can handle it
    // before the next step.
    fun location(lat: Double, lng: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f })
        WorkerApp.runFor(300)
    }
}

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private lateinit var app: LoggedIn

    /**
     * `activeTasksComeFirstThenTheGivenOrderThenUnknownTasks` never assigns `app`, hence the
     * initialization check.
     */
    @After
    fun stop() { if (::app.isInitialized) app.server.shutdown() }

    @Test
    fun tasksEventAndManagerHoldTheWorkersTasksAsTheMappersBuildThem() {
        app = LoggedIn()
        // t4 is listed although it is not w1's (see `startTaskRefusals`): the server's task list
        // adds unassigned self-assignable tasks when asked for them.
        assertEquals(listOf("t1", "t2", "t3", "t4"), app.tasks().map { it["id"] })
        val t1 = app.tasks()[0]
        val destination = t1["destination"] as Map<*, *>
        assertEquals(listOf("Blue door at the back", 37.7837, -122.4089), listOf(destination["notes"], destination["latitude"], destination["longitude"]))
        assertEquals("Market Street", (destination["address"] as Map<*, *>)["street"])
        assertEquals(listOf("Alex Kim", true), listOf(t1["recipientName"], t1["isSignatureRequired"]))
        assertEquals(listOf(mapOf("data" to "PKG-0001", "shouldBlockCompletion" to false)), t1["requiredBarcodes"])
        assertEquals("Jordan (front desk)", app.tasks()[2]["recipientName"])
        val tasks = TasksManager.instance.tasks
        assertEquals(app.tasks().map { it["id"] }, tasks.map { it.id })
        // The flow's first value equals the manager's current list, so both hold the same tasks.
        assertEquals(tasks, runBlocking { TasksManager.instance.tasksFlow.first() })
        assertEquals(listOf(TaskMetadata("Gate code", "4412")), tasks[0].metadata)
    }

    @Test
    fun activeTasksComeFirstThenTheGivenOrderThenUnknownTasks() {
        // Uses the cache directly, with no login or server.
        val cache = TasksCache(CoroutineScope(Dispatchers.IO))
        cache.replaceAll(listOf(TaskInt("t9"), TaskInt("t1", isActive = true), TaskInt("t3"), TaskInt("t2", isActive = true), TaskInt("t8")), emptyMap(), emptyMap())
        cache.sortTasks(listOf("t1", "t2", "t3"))
        // Trace: t1 and t2 are active and come first, in the given order. Next is t3, the
        // remaining given id. Then come t9 and t8, which are not in the order and keep their
        // insertion order.
        assertEquals(listOf("t1", "t2", "t3", "t9", "t8"), cache.getTasks().map { it.id })
    }

    @Test
    fun getTaskByIdResolvesTheCachedTaskAndSendsItsEvent() {
        app = LoggedIn()
        assertEquals("Fragile: glassware", (app.call { app.module.getTaskById("t1", it) } as Map<*, *>)["taskNotes"])
        // An unknown id resolves with null rather than rejecting, and still sends its own
        // "activeTaskById:nope" event.
        assertNull(app.call { app.module.getTaskById("nope", it) })
        // The per-task events arrive after the promises settle, so the test waits for both.
        WorkerApp.runUntil { app.count("activeTaskById:nope") == 1 && app.last("activeTaskById:t1") != null }
        assertEquals("a1b2c3", (app.last("activeTaskById:t1") as Map<*, *>)["shortId"])
    }

    @Test
    fun startedTaskShowsAsActiveInTheNextDriverAndTasksEvents() {
        app = LoggedIn()
        app.onDuty()
        assertNull(app.call { app.module.startTask("t1", it) })
        // The promise settles before the sync diff's driver and tasks events arrive, so the test
        // waits for them.
        WorkerApp.runUntil { app.driver()["activeTaskId"] == "t1" && app.tasks()[0]["isActive"] == true }
        assertEquals("t1", app.driver()["activeTaskId"])
        // The server also recorded t1 as w1's active task.
        assertEquals("t1", app.server.activeTask("w1"))
    }

    @Test
    fun startTaskRefusals() {
        app = LoggedIn()
        assertEquals("Cannot start task.", app.call { app.module.startTask("t1", it) }) // off duty
        app.onDuty()
        assertEquals("Cannot start task.", app.call { app.module.startTask("t3", it) }) // 2202: t2 first
        assertEquals("Cannot start task.", app.call { app.module.startTask("t4", it) }) // 2201: not the worker's
        assertNull(app.call { app.module.startTask("t2", it) })
        // With t2 active, a second start is refused with a message different from the refusals
        // above.
        assertEquals("There is another active task.", app.call { app.module.startTask("t1", it) })
    }

    @Test
    fun taskStartedOnAnotherDeviceIsAlreadyStarted() {
        app = LoggedIn()
        // The worker starts t1 on another device while this one is off duty (no live updates).
        val token = SdkKoinHolder.getKoin().get<SessionRepository>().getAuthInfo()!!.accessToken!!
        // Sends a raw request and returns only the HTTP status code.
        fun send(method: String, path: String, body: String) = OkHttpClient().newCall(Request.Builder().url(app.server.baseUrl() + path)
            .header("trak-access-token", token).method(method, body.toRequestBody()).build()).execute().use { it.code }
        // The server starts a task only for an on-duty worker, so the other device goes on duty
        // first.
        assertEquals(200, send("PUT", "workers/w1/status", """{"status":1,"deviceId":"other"}"""))
        assertEquals(200, send("POST", "tasks/t1/start", """{"deviceId":"other"}"""))
        app.onDuty()
        assertEquals("Task already started.", app.call { app.module.startTask("t1", it) })
        // After the refusal, the SDK's driver still shows t1 as active.
        assertEquals("t1", DriverManager.instance.driver?.activeTaskId)
    }

    @Test
    fun completeTaskRecordsTheDetailsAndUploadsPhotosAndSignature() {
        app = LoggedIn()
        val uploads = CopyOnWriteArrayList<AttachmentUploadInfo>()
        // The collector is launched before completion so it can catch the upload reports.
        GlobalScope.launch { CoreManager.instance.attachmentUploadInfoFlow().collect { uploads += it } }
        app.onDuty()
        assertNull(app.call { app.module.startTask("t1", it) })
        val tracking = SdkKoinHolder.getKoin().get<LocationTrackingFacade>()
        var i = 0
        // Each loop moves the fix 0.001° north (about 111 m) so successive fixes differ, until the
        // tracking facade holds a location model.
        assertTrue(WorkerApp.runUntil(20000) { app.location(37.78 + i++ * 0.001, -122.41); tracking.locationModel != null })
        val dir = RuntimeEnvironment.getApplication().filesDir
        // The 3-byte and 2-byte files are checked by size at the end and must be deleted once
        // uploaded.
        val photo = File(dir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val signature = File(dir, "signature.png").apply { writeBytes(byteArrayOf(4, 5)) }
        // Puts each value with the putter for its type. A List becomes an array of maps, and any
        // other type fails the cast.
        fun map(vararg p: Pair<String, Any>): WritableNativeMap = WritableNativeMap().apply {
            p.forEach { (k, v) -> when (v) { is String -> putString(k, v); is Double -> putDouble(k, v); is Boolean -> putBoolean(k, v)
                is WritableNativeMap -> putMap(k, v); else -> putArray(k, WritableNativeArray().apply { (v as List<*>).forEach { pushMap(it as WritableNativeMap) } }) } }
        }
        val options = map("isSuccess" to true, "completionNotes" to "Left with the neighbour", "photos" to listOf(map("id" to "ph1", "path" to photo.path)),
            "signature" to map("id" to "sg1", "path" to "file://" + signature.path, "name" to "Alex Kim"),
            "ageVerification" to map("dob" to 1.0e11, "dateIssued" to 1.5e12, "expirationDate" to 1.9e12),
            "barcodes" to listOf(map("symbology" to "QR", "data" to "PKG-0001", "wasRequested" to true)))
        assertNull(app.call { app.module.completeTask("t1", options, it) })
        val done = app.server.completion("t1")!!
        assertEquals(listOf("Left with the neighbour", "Alex Kim"), listOf(done["notes"].asString, done["signatureText"].asString))
        assertEquals(listOf("ph1", "sg1"), done.getAsJsonArray("attachments").map { it.asJsonObject["attachmentId"].asString })
        val barcode = done.getAsJsonArray("barcodes")[0].asJsonObject
        assertEquals("PKG-0001", barcode["data"].asString)
        // The barcode's deviceId is filled in by the SDK, not by these options.
        assertFalse(barcode["deviceId"].asString.isEmpty())
        assertEquals(100000000000L, done.getAsJsonObject("identity")["dob"].asLong)
        // Nonzero because of the fixes fed while waiting for tracking.
        assertTrue(done.getAsJsonObject("localTrackingInfo")["totalLocations"].asInt > 0)
        // The upload flow keeps no backlog (a slow collector may miss one of two quick reports).
        assertTrue(WorkerApp.runUntil(40000) { uploads.isNotEmpty() && listOf("ph1", "sg1").all { app.server.upload(it) != null } && !photo.exists() && !signature.exists() })
        assertTrue(uploads.all { it.success && it.taskId == "t1" })
        assertEquals(listOf(3, 2), listOf("ph1", "sg1").map { app.server.upload(it)!!.size })
        // A second completion of t1 is refused with this message.
        assertEquals("Task Already Completed", app.call { app.module.completeTask("t1", map("isSuccess" to true), it) })
    }

    @Test
    fun getCompletedTasksResolvesOnceTheEventIsSent() {
        app = LoggedIn()
        val before = app.count("completedTasks")
        // Resolves with null; the tasks come only through the event, which is already sent when
        // the promise settles.
        assertNull(app.call { app.module.getCompletedTasks(it) })
        assertTrue(app.count("completedTasks") > before)
        assertEquals(listOf("c1", "c2"), (app.last("completedTasks") as List<*>).map { (it as Map<*, *>)["id"] })
        app.module.subscribeToCompletedTaskById("c2")
        WorkerApp.runUntil { app.count("completeTask:c2") > 0 }
        // Runs one more second to show that the subscription sent a single event, not repeated
        // ones.
        WorkerApp.runFor(1000)
        assertEquals(1, app.count("completeTask:c2"))
        assertEquals(false, (app.last("completeTask:c2") as Map<*, *>)["isSuccessfullyCompleted"])
    }

    @Test
    fun selfAssignOneTaskAndSeveral() {
        // Appends t5 and t6 as copies of the fourth seed task (t4) with new ids, so they too start
        // unassigned and self-assignable.
        app = LoggedIn { seed ->
            JsonParser.parseString(seed).asJsonObject.apply {
                val tasks = getAsJsonArray("tasks")
                tasks.add(tasks[3].deepCopy().asJsonObject.apply { addProperty("id", "t5") })
                tasks.add(tasks[3].deepCopy().asJsonObject.apply { addProperty("id", "t6") })
            }.toString()
        }
        assertEquals(SelfAssignResponse.SUCCESS, runBlocking { TasksManager.instance.selfAssignTask(listOf("t4")) })
        assertEquals(SelfAssignResponse.SUCCESS, runBlocking { TasksManager.instance.selfAssignTask(listOf("t5", "t6")) })
        // t4 now has a worker, so assigning it again fails.
        assertEquals(SelfAssignResponse.ALREADY_ASSIGNED_ERROR, runBlocking { TasksManager.instance.selfAssignTask(listOf("t4")) })
        // The SDK applies the sync diffs later, so the test waits until all six tasks are w1's and
        // none is still self-assignable.
        assertTrue(WorkerApp.runUntil { TasksManager.instance.tasks.map { it.id to it.isSelfAssignable } == listOf("t1", "t2", "t3", "t4", "t5", "t6").map { it to false } })
    }
}
