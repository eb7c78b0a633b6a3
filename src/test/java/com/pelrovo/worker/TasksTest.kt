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
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.TasksManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Worker w1 logged in through the module, with the events it sent and location available for going on duty. */
class LoggedIn(edit: (String) -> String = { it }) {
    class Result : Promise {
        @Volatile var value: Any? = null
        @Volatile var settled = false
        override fun resolve(value: Any?) { this.value = plain(value); settled = true }
        override fun reject(code: String, message: String?) { value = message; settled = true }
    }

    val server: BackendServer = WorkerApp.startServer(edit)
    val module: RNTelrinexSDKModule = runCatching { WorkerApp.launch() }.onFailure { server.shutdown() }.getOrThrow()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    init {
        try { login() } catch (e: Throwable) { server.shutdown(); throw e }
    }

    private fun login() {
        module.reactApplicationContext.deviceEventEmitter = RCTDeviceEventEmitter { name, data -> events += name to plain(data) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        call { module.login(WritableNativeMap().apply { putString("phoneNumber", "15550100001"); putString("password", "harbor-dana") }, it) }
        // The login's refetch ends with the completed tasks fetched: later steps don't race its answers.
        WorkerApp.runUntil { last("tasks") != null && (last("completedTasks") as List<*>?).orEmpty().isNotEmpty() }
    }

    fun call(method: (Promise) -> Unit): Any? {
        val result = Result()
        method(result)
        WorkerApp.runUntil(30000) { result.settled }
        assertTrue("promise not settled; events ${events.map { it.first }}", result.settled)
        return result.value
    }

    fun last(name: String): Any? = events.lastOrNull { it.first == name }?.second
    fun count(name: String) = events.count { it.first == name }
    fun tasks() = (last("tasks") as List<*>).map { it as Map<*, *> }
    fun driver() = last("driver") as Map<*, *>
    fun onDuty() = assertNull(call { module.setOnDuty(true, it) })

    fun location(lat: Double, lng: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
        WorkerApp.runFor(300)
    }
}

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private lateinit var app: LoggedIn

    @After
    fun stop() { if (::app.isInitialized) app.server.shutdown() }

    @Test
    fun tasksEventAndManagerHoldTheWorkersTasksAsTheMappersBuildThem() {
        app = LoggedIn()
        assertEquals(listOf("t1", "t2", "t3", "t4"), app.tasks().map { it["id"] })
        val t1 = app.tasks()[0]
        val destination = t1["destination"] as Map<*, *>
        assertEquals(listOf("Blue door at the back", 37.7837, -122.4089), listOf(destination["notes"], destination["latitude"], destination["longitude"]))
        assertEquals("4B 210 Market Street 94105", (destination["address"] as Map<*, *>).let { "${it["apartment"]} ${it["number"]} ${it["street"]} ${it["postalCode"]}" })
        assertEquals(listOf("Alex Kim", "+15550111001", true), listOf(t1["recipientName"], t1["recipientTextPhone"], t1["isSignatureRequired"]))
        assertEquals(listOf(mapOf("data" to "PKG-0001", "shouldBlockCompletion" to false)), t1["requiredBarcodes"])
        assertEquals("Jordan (front desk)", app.tasks()[2]["recipientName"])
        val tasks = TasksManager.instance.tasks
        assertEquals(app.tasks().map { it["id"] }, tasks.map { it.id })
        assertEquals(tasks, runBlocking { TasksManager.instance.tasksFlow.first() })
        assertEquals(listOf(TaskMetadata("Gate code", "4412")), tasks[0].metadata)
        assertTrue(tasks[3].isSelfAssignable && tasks[1].isPickupTask)
    }

    @Test
    fun getTaskByIdResolvesTheCachedTaskAndSendsItsEvent() {
        app = LoggedIn()
        assertEquals("Fragile: glassware", (app.call { app.module.getTaskById("t1", it) } as Map<*, *>)["taskNotes"])
        assertNull(app.call { app.module.getTaskById("nope", it) })
        WorkerApp.runUntil { app.last("activeTaskById:nope") == null && app.count("activeTaskById:nope") == 1 && app.last("activeTaskById:t1") != null }
        assertEquals("a1b2c3", (app.last("activeTaskById:t1") as Map<*, *>)["shortId"])
        assertEquals(1, app.count("activeTaskById:nope"))
    }

    @Test
    fun startedTaskShowsAsActiveInTheNextDriverAndTasksEvents() {
        app = LoggedIn()
        app.onDuty()
        assertNull(app.call { app.module.startTask("t1", it) })
        WorkerApp.runUntil { app.driver()["activeTaskId"] == "t1" && app.tasks()[0]["isActive"] == true }
        assertEquals("t1", app.driver()["activeTaskId"])
        assertEquals(listOf("t1", true), app.tasks()[0].let { listOf(it["id"], it["isActive"]) })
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
        assertEquals("There is another active task.", app.call { app.module.startTask("t1", it) })
        assertEquals(null, app.server.activeTask("w1").takeIf { it != "t2" })
    }

    @Test
    fun taskStartedOnAnotherDeviceIsAlreadyStarted() {
        app = LoggedIn()
        // The worker goes on duty and starts t1 on another device while this one is off duty (no live updates).
        val token = com.telrinex.sdk.internal.SdkKoinHolder.getKoin().get<com.telrinex.internal.SessionRepository>().getAuthInfo()!!.accessToken
        fun send(method: String, path: String, body: String) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder()
            .url(app.server.baseUrl() + path).header("trak-access-token", token!!)
            .method(method, okhttp3.RequestBody.Companion.run { body.toRequestBody(null) }).build()).execute().use { it.code }
        assertEquals(200, send("PUT", "workers/w1/status", """{"status":1,"deviceId":"other"}"""))
        assertEquals(200, send("POST", "tasks/t1/start", """{"deviceId":"other"}"""))
        app.onDuty()
        assertEquals("Task already started.", app.call { app.module.startTask("t1", it) })
        assertEquals("t1", TasksManager.instance.let { com.telrinex.sdk.managers.DriverManager.instance.driver?.activeTaskId })
    }

    @Test
    fun completeTaskRecordsTheDetailsAndUploadsPhotosAndSignature() {
        app = LoggedIn()
        val uploads = CopyOnWriteArrayList<AttachmentUploadInfo>()
        GlobalScope.launch { CoreManager.instance.attachmentUploadInfoFlow().collect { uploads += it } }
        app.onDuty()
        assertNull(app.call { app.module.startTask("t1", it) })
        // Fixes while the task is active make the local tracking info sent with the completion.
        val tracking = com.telrinex.sdk.internal.SdkKoinHolder.getKoin().get<com.telrinex.internal.LocationTrackingFacade>()
        var i = 0
        assertTrue(WorkerApp.runUntil(20000) { app.location(37.78 + i++ * 0.001, -122.41); tracking.locationModel != null })
        val dir = RuntimeEnvironment.getApplication().filesDir
        val photo = File(dir, "photo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val signature = File(dir, "signature.png").apply { writeBytes(byteArrayOf(4, 5)) }
        val options = WritableNativeMap().apply {
            putBoolean("isSuccess", true); putString("completionNotes", "Left with the neighbour")
            putArray("photos", WritableNativeArray().apply { pushMap(WritableNativeMap().apply { putString("id", "ph1"); putString("path", photo.path) }) })
            putMap("signature", WritableNativeMap().apply { putString("id", "sg1"); putString("path", "file://" + signature.path); putString("name", "Alex Kim") })
            putMap("ageVerification", WritableNativeMap().apply { putDouble("dob", 1.0e11); putDouble("dateIssued", 1.5e12); putDouble("expirationDate", 1.9e12) })
            putArray("barcodes", WritableNativeArray().apply { pushMap(WritableNativeMap().apply { putString("symbology", "QR"); putString("data", "PKG-0001"); putBoolean("wasRequested", true) }) })
        }
        assertNull(app.call { app.module.completeTask("t1", options, it) })
        val done = app.server.completion("t1")!!
        assertEquals(listOf("Left with the neighbour", "Alex Kim"), listOf(done["notes"].asString, done["signatureText"].asString))
        assertEquals(listOf("ph1", "sg1"), done.getAsJsonArray("attachments").map { it.asJsonObject["attachmentId"].asString })
        val barcode = done.getAsJsonArray("barcodes")[0].asJsonObject
        assertEquals("PKG-0001", barcode["data"].asString)
        assertFalse(barcode["deviceId"].asString.isEmpty())
        assertEquals(100000000000L, done.getAsJsonObject("identity")["dob"].asLong)
        assertTrue(done.getAsJsonObject("localTrackingInfo")["totalLocations"].asInt > 0)
        // The upload jobs wait 10 s, then WorkManager runs them.
        assertTrue(WorkerApp.runUntil(40000) { uploads.size == 2 })
        assertEquals(listOf(true, true), uploads.map { it.success })
        assertEquals(3, app.server.upload("ph1")!!.size)
        assertEquals(2, app.server.upload("sg1")!!.size)
        assertFalse(photo.exists() || signature.exists())
        assertEquals("Task Already Completed", app.call { app.module.completeTask("t1", WritableNativeMap().apply { putBoolean("isSuccess", true) }, it) })
    }

    @Test
    fun getCompletedTasksResolvesOnceTheEventIsSent() {
        app = LoggedIn()
        val before = app.count("completedTasks")
        assertNull(app.call { app.module.getCompletedTasks(it) })
        assertTrue(app.count("completedTasks") > before)
        assertEquals(listOf("c1", "c2"), (app.last("completedTasks") as List<*>).map { (it as Map<*, *>)["id"] })
        app.module.subscribeToCompletedTaskById("c2")
        WorkerApp.runUntil { app.count("completeTask:c2") > 0 }
        WorkerApp.runFor(1000)
        assertEquals(1, app.count("completeTask:c2"))
        assertEquals(false, (app.last("completeTask:c2") as Map<*, *>)["isSuccessfullyCompleted"])
    }

    @Test
    fun selfAssignOneTaskAndSeveral() {
        app = LoggedIn { seed ->
            JsonParser.parseString(seed).asJsonObject.apply {
                val tasks = getAsJsonArray("tasks")
                tasks.add(tasks[3].deepCopy().asJsonObject.apply { addProperty("id", "t5") })
                tasks.add(tasks[3].deepCopy().asJsonObject.apply { addProperty("id", "t6") })
            }.toString()
        }
        assertEquals(SelfAssignResponse.SUCCESS, runBlocking { TasksManager.instance.selfAssignTask(listOf("t4")) })
        assertEquals(SelfAssignResponse.SUCCESS, runBlocking { TasksManager.instance.selfAssignTask(listOf("t5", "t6")) })
        assertEquals(SelfAssignResponse.ALREADY_ASSIGNED_ERROR, runBlocking { TasksManager.instance.selfAssignTask(listOf("t4")) })
        WorkerApp.runUntil { TasksManager.instance.tasks.none { it.isSelfAssignable } }
        assertEquals(listOf("t1", "t2", "t3", "t4", "t5", "t6"), TasksManager.instance.tasks.map { it.id })
        assertTrue(TasksManager.instance.tasks.none { it.isSelfAssignable })
    }
}
