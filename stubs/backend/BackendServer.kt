// Stands in for the SDK's backend (HTTP API under /api/ and the WebSocket /stream) on localhost, with its state loaded from seed.json.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The SDK's backend: checks passwords and the HMAC login signature, provisions device keys (by [push] or, after an
 * SMS code sent by [sms], on verification), issues and refreshes tokens, keeps workers, duty status, tasks,
 * completions, locations and uploads, and sends WebSocket sync diffs for the changes it makes to a worker's tasks
 * and duty status. Errors: {"code": <name>, "message": {"error": <SDK code>, "message", "request", "cause"}}.
 */
class BackendServer(
    seedJson: String,
    private val push: (token: String, data: Map<String, String>) -> Unit,
    private val sms: (phone: String, text: String) -> Unit
) {
    private class Fail(val status: Int, val error: Int, message: String) : Exception(message)
    private class Tok(val worker: String, val expires: Long, val refresh: String)
    private class Conn(var worker: String? = null, var lastPong: Long = System.currentTimeMillis())

    private val lock = Any()
    private val seed = JsonParser.parseString(seedJson).asJsonObject
    private val orgs = index("organizations")
    private val workers = index("workers")
    private val tasks = index("tasks")
    private val recipients = index("recipients")
    private val destinations = index("destinations")
    private val ttl = seed["tokenLifetimeSeconds"].asLong * 1000
    private val access = HashMap<String, Tok>()
    private val refresh = HashMap<String, String>()
    private val keys = HashMap<String, MutableSet<String>>()
    private val smsCodes = HashMap<String, Pair<String, String>>()
    private val failedLogins = HashMap<String, Int>()
    private val locations = HashMap<String, MutableList<JsonObject>>()
    private val uploads = HashMap<String, ByteArray>()
    private val sockets = HashMap<WebSocket, Conn>()
    private val served = mutableListOf<String>()
    private var lastStamp = 0L
    private val server = MockWebServer()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private val effects = Executors.newSingleThreadExecutor()

    init {
        // Completed tasks in the seed give their completion as hours before now, so they stay in the SDK's 8-day window.
        tasks.values.forEach { t ->
            t.remove("completedHoursAgo")?.let { h ->
                val time = now() - (h.asDouble * 3_600_000).toLong()
                t.getAsJsonObject("completionDetails").addProperty("time", time)
                t.addProperty("timeLastModified", time)
                t.addProperty("startTime", time - t.getAsJsonObject("computed").l("duration") * 1000)
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { handle(request) }
        }
    }

    fun start(port: Int = 0): BackendServer = apply {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        scheduler.scheduleAtFixedRate(::pingAll, PING_MS, PING_MS, TimeUnit.MILLISECONDS)
    }

    fun baseUrl(): String = "http://127.0.0.1:${server.port}/api/"
    fun wsUrl(): String = "ws://127.0.0.1:${server.port}/stream"

    fun shutdown() {
        scheduler.shutdownNow()
        effects.shutdownNow()
        synchronized(lock) { sockets.keys.forEach { it.close(1001, "server shutdown") } }
        server.shutdown()
    }

    // Read accessors for tests of the SDK's jobs.
    fun dutyStatus(workerId: String): Boolean = synchronized(lock) { workers[workerId]!!.b("onDuty") }
    fun activeTask(workerId: String): String? = synchronized(lock) { workers[workerId]!!.s("activeTask") }
    fun completion(taskId: String): JsonObject? = synchronized(lock) { tasks[taskId]?.o("completionDetails")?.deepCopy() }
    fun locations(workerId: String): List<JsonObject> = synchronized(lock) { locations[workerId].orEmpty().map { it.deepCopy() } }
    fun upload(id: String): ByteArray? = synchronized(lock) { uploads[id] }
    fun userData(workerId: String): JsonObject? = synchronized(lock) { workers[workerId]!!.o("userData")?.deepCopy() }
    fun registrationToken(workerId: String): String? = synchronized(lock) { workers[workerId]!!.s("registrationToken") }
    /** The routes served so far ("GET tasks", …), in order. */
    fun served(): List<String> = synchronized(lock) { served.toList() }
    /** Route patterns ("*" for one path segment) that answer 503 for now, as a backend in trouble would. */
    @Volatile var failing = setOf<String>()
    fun served(route: String): Int = synchronized(lock) { served.count { it == route } }

    /**
     * A dispatcher's edit on the dashboard: sets [fields] on the destination, recipient, task, worker or vehicle [id] of
     * [collection] and sends the diff to the workers it concerns.
     */
    fun dispatch(collection: String, id: String, vararg fields: Pair<String, Any?>): Unit = synchronized(lock) {
        val target = mapOf("tasks" to tasks, "destinations" to destinations, "recipients" to recipients, "workers" to workers)[collection]?.get(id)
            ?: workers.values.mapNotNull { it.o("vehicle") }.first { it.s("id") == id }
        val update = upd(collection, target, change(target, *fields))
        workers.values.filter { w ->
            val own = (listOfNotNull(w.s("activeTask")) + w.ids("tasks")).mapNotNull { tasks[it] }
            w.s("id") == id || w.o("vehicle")?.s("id") == id || own.any { it.s("id") == id || it.s("destination") == id || id in it.ids("recipients") }
        }.forEach { sync(it, update) }
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        if (url.encodedPath == "/stream") return MockResponse().withWebSocketUpgrade(socketListener)
        val raw = req.body.readByteArray()
        val p = url.pathSegments.drop(1)
        val route = req.method + " " + p.joinToString("/")
        served += route
        fun at(pattern: String) = Regex(pattern.replace("*", "[^/]+")).matches(route)
        fun body() = JsonParser.parseString(raw.decodeToString()).asJsonObject
        fun q(name: String) = url.queryParameter(name)
        fun me() = auth(req.getHeader("trak-access-token"))
        fun mine(id: String) = me().also { if (it.s("id") != id) fail(403, 1400, "Can't access worker $id") }
        return try {
            if (url.pathSegments.firstOrNull() != "api") fail(404, 1400, "Not found")
            if (failing.any(::at)) fail(503, 1000, "Unavailable")
            json(when {
                at("POST auth/login/workerSDK") -> login(body(), req.getHeader("Authorization"))
                at("POST auth/refresh") -> refreshTokens(body().s("refreshToken"))
                at("POST auth/logout") -> { me(); access.remove(req.getHeader("trak-access-token"))?.let { refresh.remove(it.refresh) }; obj() }
                at("GET auth/provision/*/nonce") -> { accounts(p[2]).ifEmpty { fail(400, 1104, "Unknown phone number") }; obj("account" to norm(p[2]), "nonce" to uuid("n"), "expiration" to now() + 600_000) }
                at("POST auth/provision") -> provision(body())
                at("POST auth/provision/verifyownership") -> verifyOwnership(body())
                at("POST auth/gcm/regId") -> { me().addProperty("registrationToken", body().s("regId")); obj() }
                at("PUT workers/*/password") -> setPassword(mine(p[1]), body().s("password"))
                at("POST workers/passwordReset") -> resetPassword(body().s("phone"))
                at("PUT workers/*/accountInvitation") -> {
                    mine(p[1]).addProperty("accountStatus", if (body().b("acceptInvitation")) "ACCEPTED" else "DECLINED"); obj()
                }
                at("POST compliance/requestRemoval/worker") -> {
                    val w = me()
                    val ids = if (!body().b("removeAccount")) emptyList() else accounts(w.s("phone")).onEach { it.addProperty("removalRequested", true) }.map { it["id"] }
                    obj("includedWorkerIds" to ids)
                }
                at("GET workers/appConfig") -> { me(); seed.getAsJsonObject("appConfig") }
                at("GET organizations") -> { val w = me(); orgs.values.filter { it.s("id") == w.s("organization") } }
                at("GET workers") -> { val w = me(); workers.values.filter { it.s("organization") == w.s("organization") }.map(::driver) }
                at("PUT workers/*/status") -> setDuty(mine(p[1]), body())
                at("PUT workers/*/userData") -> { mine(p[1]).add("userData", body()); obj() }
                at("PUT workers/*/location") -> { val b = body(); record(mine(p[1]), b.getAsJsonArray("location"), now(), b.b("isMocked"), "http"); obj() }
                at("POST workers/*/locationBatch") -> {
                    val w = mine(p[1])
                    body().getAsJsonArray("locations").map { it.asJsonObject }.sortedBy { it.d("offsetTime") }
                        .forEach { record(w, it.getAsJsonArray("location"), now() + (it.d("offsetTime") * 1000).toLong(), it.b("isMocked"), "batch") }
                    obj()
                }
                at("PUT workers/*") -> updateWorker(mine(p[1]), body())
                at("GET tasks") -> listTasks(me(), q("includeSelfAssignable") == "true")
                at("GET tasks/*") -> taskById(me(), p[1])
                at("POST tasks/*/start") -> startTask(me(), p[1])
                at("POST tasks/*/complete") -> completeTask(me(), p[1], body().getAsJsonObject("completionDetails"))
                at("GET workers/*/completedTasks") -> completedTasks(mine(p[1]), q("from")?.toLong() ?: 0, q("to")?.toLong() ?: Long.MAX_VALUE,
                    q("modifiedAfter")?.toLong() ?: 0, q("_ps")?.toInt() ?: 100)
                at("POST workers/selfAssign/component") -> selfAssign(me(), body().getAsJsonArray("tasks").map { it.asString })
                at("POST workers/selfAssign/*") -> selfAssign(me(), listOf(p[2]))
                at("GET analytics/worker") -> analytics(me(), q("period")!!, q("startTimestamp")?.toLong(), q("endTimestamp")?.toLong())
                at("GET chat/contacts") -> contacts(me())
                at("POST chat/auth/authorize") -> { me(); obj("token" to uuid("chat")) }
                at("POST image") -> profileImage(me(), parts(req, raw))
                at("POST image/attachment") -> attachment(me(), parts(req, raw))
                else -> fail(404, 1400, "No endpoint $route")
            })
        } catch (f: Fail) {
            val name = mapOf(400 to "BadRequest", 401 to "Unauthorized", 403 to "Forbidden", 404 to "NotFound", 429 to "TooManyRequests")
            json(obj("code" to name[f.status], "message" to obj("error" to f.error, "message" to f.message, "request" to uuid("req"), "cause" to null)), f.status)
        }
    }

    // Authentication and provisioning

    private fun login(b: JsonObject, authorization: String?): JsonObject {
        val phone = norm(b.s("phone"))
        if (phone.isEmpty() || !phone.all(Char::isDigit)) fail(400, 1000, "Invalid phone number")
        if ((failedLogins[phone] ?: 0) >= 5) fail(429, 2301, "Too many attempts")
        val accounts = accounts(phone).filter { it.s("password") == b.s("password") }
        if (accounts.isEmpty()) {
            failedLogins[phone] = (failedLogins[phone] ?: 0) + 1
            fail(400, 1104, "Invalid credentials")
        }
        failedLogins.remove(phone)
        val issued = keys[phone].orEmpty()
        if (issued.isEmpty()) fail(400, 1109, "Device is not provisioned")
        // The SDK signs this exact text built from the body's values (API.generateBasicAuthHeader).
        val signed = """{"applicationId":"${b.s("applicationId")}","nonce":"${b.s("nonce")}","password":"${b.s("password")}","phone":"${b.s("phone")}","timestamp":${b["timestamp"].asLong},"version":"1"}"""
        if (issued.none { authorization == basicAuth(it, signed) }) fail(400, 1111, "Invalid signature")
        val open = accounts.filter { !it.b("accessDisabled") }
        if (open.isEmpty()) fail(403, 2201, "Account access disabled")
        return obj("authInfo" to open.map(::authInfo), "canChangeTemporaryPassword" to open.any { it.b("temporaryPassword") })
    }

    private fun authInfo(w: JsonObject): JsonObject {
        val org = orgs[w.s("organization")]!!
        val rt = uuid("rt").also { refresh[it] = w.s("id")!! }
        return obj("accessToken" to newAccess(w.s("id")!!, rt), "refreshToken" to rt, "userId" to w["id"], "organizationId" to org["id"],
            "organizationName" to org["name"], "organizationImage" to org["image"], "onDuty" to w.b("onDuty"), "phoneNumber" to w["phone"],
            "accountStatus" to w["accountStatus"])
    }

    private fun newAccess(worker: String, rt: String) = uuid("at").also { access[it] = Tok(worker, now() + ttl, rt) }

    private fun refreshTokens(rt: String?): JsonObject {
        val id = refresh[rt] ?: fail(400, 1106, "Invalid refresh token")
        access.values.removeIf { it.refresh == rt }
        val w = workers[id]!!
        return obj("accessToken" to newAccess(id, rt!!), "refreshToken" to rt, "canChangeTemporaryPassword" to w.b("temporaryPassword"),
            "userId" to id, "organizationId" to w["organization"])
    }

    private fun auth(token: String?): JsonObject {
        val t = access[token]
        if (t == null || t.expires < now()) fail(401, 1106, "Invalid or expired access token")
        return workers[t.worker]!!
    }

    private fun provision(b: JsonObject): JsonObject {
        if (b.has("integrityToken")) fail(400, 1110, "No Play Integrity verdict available")
        val phone = norm(b.s("phone"))
        val w = accounts(phone).firstOrNull { it.s("password") == b.s("password") } ?: fail(400, 1104, "Invalid credentials")
        val token = b.s("registrationToken") ?: fail(400, 1900, "registrationToken missing")
        return obj("result" to when (w["provisioningMode"].asInt) {
            3 -> { issueKey(phone, token); 3 }
            1 -> {
                val code = (100000..999999).random().toString()
                smsCodes[phone] = code to token
                effects.execute { sms(phone, "Your Telrinex verification code is: $code. This code expires in 10 minutes.") }
                1
            }
            else -> 2
        })
    }

    private fun verifyOwnership(b: JsonObject): JsonObject {
        val phone = norm(b.s("phone"))
        val pending = smsCodes[phone]
        if (pending == null || pending.first != b.s("code")) fail(400, 1402, "Incorrect verification code")
        smsCodes.remove(phone)
        issueKey(phone, pending.second)
        return obj("result" to 3)
    }

    private fun issueKey(phone: String, registrationToken: String) {
        val key = uuid("") + uuid("")
        keys.getOrPut(phone) { mutableSetOf() }.add(key)
        val data = mapOf("action" to "provision", "privateKey" to key, "issuedAt" to now().toString())
        effects.execute { push(registrationToken, data) }
    }

    private fun setPassword(w: JsonObject, password: String?): JsonObject {
        if (password.isNullOrEmpty()) fail(400, 1900, "Password missing")
        w.addProperty("password", password)
        w.addProperty("temporaryPassword", false)
        return obj()
    }

    private fun resetPassword(phone: String?): JsonObject {
        val accounts = accounts(phone).ifEmpty { fail(400, 1402, "Unknown phone number") }
        val password = (100000..999999).random().toString()
        accounts.forEach { it.addProperty("password", password); it.addProperty("temporaryPassword", true) }
        failedLogins.remove(norm(phone))
        effects.execute { sms(norm(phone), "Your temporary Telrinex password is $password") }
        return obj()
    }

    // Worker

    private fun setDuty(w: JsonObject, b: JsonObject): JsonObject {
        val on = b["status"].asInt == 1
        val otherBusy = accounts(w.s("phone")).any { it !== w && it.s("activeTask") != null }
        if (on && otherBusy || !on && w.s("activeTask") != null) fail(400, 2200, "Worker has an active task")
        w.addProperty("deviceId", b.s("deviceId"))
        sync(w, upd("workers", w, change(w, "onDuty" to on)))
        return obj()
    }

    private fun updateWorker(w: JsonObject, b: JsonObject): JsonObject {
        val phone = b.s("phone")
        if (phone != null && workers.values.any { it !== w && norm(it.s("phone")) == norm(phone) }) fail(400, 1901, "Phone number in use")
        val vehicle = b.o("vehicle")?.let { v ->
            (w.o("vehicle") ?: obj("id" to uuid("v"))).deepCopy().apply { v.entrySet().forEach { (k, x) -> add(k, x) }; addProperty("timeLastModified", stamp()) }
        }
        val fields = b.entrySet().filter { it.key in listOf("name", "phone", "image", "vehicle") }.map { it.key to if (it.key == "vehicle") vehicle else it.value }
        change(w, *fields.toTypedArray())
        return driver(w)
    }

    private fun driver(w: JsonObject) = JsonObject().apply {
        listOf("id", "name", "image", "phone", "organization", "onDuty", "isResponding", "delayTime", "location", "activeTask", "tasks",
            "timeCreated", "timeLastModified", "timeLastSeen", "vehicle").forEach { k -> w[k]?.let { add(k, it.deepCopy()) } }
    }

    private fun record(w: JsonObject, location: JsonArray, time: Long, mocked: Boolean, source: String) {
        locations.getOrPut(w.s("id")!!) { mutableListOf() }.add(obj("location" to location, "time" to time, "isMocked" to mocked, "source" to source))
        w.add("location", location)
        w.addProperty("timeLastSeen", maxOf(time, w.l("timeLastSeen")))
    }

    // Tasks

    private fun render(t: JsonObject) = t.deepCopy().apply {
        add("recipients", jv(t.ids("recipients").map { recipients[it] }))
        add("destination", destinations[t.s("destination")])
    }

    private fun listTasks(w: JsonObject, includeSelfAssignable: Boolean): JsonObject {
        val own = (listOfNotNull(w.s("activeTask")) + w.ids("tasks")).map { tasks[it]!! }
        val open = if (!includeSelfAssignable || !selfAssignEnabled(w)) emptyList()
            else tasks.values.filter { it.s("worker") == null && it.b("isSelfAssignable") && it.s("organization") == w.s("organization") }
        return obj("data" to (own + open).map(::render))
    }

    private fun taskById(w: JsonObject, id: String): JsonObject {
        val t = tasks[id] ?: fail(404, 1400, "No task $id")
        if (t.s("worker") != w.s("id") && !(t.s("worker") == null && t.b("isSelfAssignable"))) fail(403, 1400, "Can't access task $id")
        return render(t).apply {
            if (!has("completionDetails")) add("completionDetails", obj("success" to false, "time" to 0))
            if (!has("computed")) add("computed", obj("version" to null, "distance" to 0, "duration" to 0))
        }
    }

    private fun startTask(w: JsonObject, id: String): JsonObject {
        val t = tasks[id] ?: fail(400, 2201, "No task $id")
        if (w.s("activeTask") == id) fail(400, 2200, "Task already started")
        if (t.s("worker") != w.s("id") || t.has("completionDetails") || w.s("activeTask") != null || !w.b("onDuty")) fail(400, 2201, "Task unavailable")
        if (t.ids("dependencies").any { tasks[it]?.has("completionDetails") == false }) fail(400, 2202, "Prerequisite task not completed")
        t.addProperty("startTime", now())
        sync(w, upd("tasks", t, change(t, "isActive" to true)), upd("workers", w, change(w, "activeTask" to id, "tasks" to w.ids("tasks") - id)))
        return obj()
    }

    private fun completeTask(w: JsonObject, id: String, details: JsonObject): JsonObject {
        val t = tasks[id] ?: fail(400, 2201, "No task $id")
        if (t.has("completionDetails")) fail(400, 2200, "Task already completed")
        if (w.s("activeTask") != id) fail(400, 2201, "Task is not the worker's active task")
        val success = details.b("success")
        if (success && t.o("requirements")?.b("notes") == true && details.s("notes").isNullOrBlank()) fail(400, 1900, "Notes are required")
        val time = now()
        // Distance: the path of the locations the worker reported since the start; within 150 m of the destination counts as in the geofence.
        val path = locations[w.s("id")].orEmpty().filter { it.l("time") >= t.l("startTime") }.sortedBy { it.l("time") }.map { it.getAsJsonArray("location") }
        val distance = path.zipWithNext(::meters).sum()
        val target = destinations[t.s("destination")]?.get("location")?.takeIf { it.isJsonArray }?.asJsonArray
        val inGeofence = path.isNotEmpty() && target != null && meters(path.last(), target) < 150
        val completion = details.deepCopy().apply {
            addProperty("time", time)
            addProperty(if (success) "successReason" else "failureReason", details.s("completionStatusReason"))
        }
        t.o("barcodes")?.add("captured", details["barcodes"])
        val updates = listOf(upd("tasks", t, obj(), "delete"), upd("workers", w, change(w, "activeTask" to null)))
        change(t, "isActive" to false, "completionDetails" to completion, "attachments" to details["attachments"],
            "computed" to obj("version" to if (inGeofence) 1 else null, "distance" to distance, "duration" to (time - t.l("startTime")) / 1000.0))
        return obj("type" to "diff", "commitTime" to sync(w, *updates.toTypedArray()), "update" to updates, "metrics" to obj("estimatedRoutedDistance" to distance))
    }

    private fun completedTasks(w: JsonObject, from: Long, to: Long, modifiedAfter: Long, pageSize: Int): JsonObject {
        fun time(t: JsonObject) = t.o("completionDetails")!!.l("time")
        val done = tasks.values.filter { it.s("worker") == w.s("id") && it.has("completionDetails") && time(it) >= from && time(it) < to && it.l("timeLastModified") > modifiedAfter }
            .sortedByDescending(::time)
        return obj("tasks" to done.take(pageSize).map(::render), "lastTaskTime" to if (done.size > pageSize) time(done[pageSize - 1]) else null)
    }

    private fun selfAssign(w: JsonObject, ids: List<String>): JsonObject {
        if (!selfAssignEnabled(w)) fail(400, 2201, "Self-assignment is disabled")
        val chosen = ids.map { tasks[it] ?: fail(400, 2201, "No task $it") }
        if (chosen.any { it.s("worker") != null || !it.b("isSelfAssignable") || it.has("completionDetails") }) fail(400, 2200, "Task already assigned")
        chosen.forEach { it.addProperty("worker", w.s("id")) }
        val updates = chosen.map { upd("tasks", it, change(it, "isSelfAssignable" to false)) } + upd("workers", w, change(w, "tasks" to w.ids("tasks") + ids))
        sync(w, *updates.toTypedArray())
        return obj("tasks" to chosen.map(::render))
    }

    private fun selfAssignEnabled(w: JsonObject) = orgs[w.s("organization")]?.o("enabledFeatures")?.b("selfAssignment") == true

    // Uploads, analytics, chat

    private fun parts(req: RecordedRequest, raw: ByteArray): Map<String, ByteArray> {
        val reader = MultipartReader(Buffer().write(raw), req.getHeader("Content-Type")!!.substringAfter("boundary=").trim('"'))
        return generateSequence { reader.nextPart() }.associate { part ->
            Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())!!.groupValues[1] to part.body.readByteArray()
        }
    }

    private fun profileImage(w: JsonObject, parts: Map<String, ByteArray>): JsonObject {
        val id = uuid("img")
        uploads[id] = parts["blob"] ?: fail(400, 1900, "blob missing")
        if (parts["setImageOnModel"]?.decodeToString() == "true") change(w, "image" to id)
        return obj("id" to id)
    }

    private fun attachment(w: JsonObject, parts: Map<String, ByteArray>): JsonObject {
        val id = parts["attachmentId"]?.decodeToString() ?: fail(400, 1900, "attachmentId missing")
        val owner = tasks.values.firstOrNull { t ->
            t.s("worker") == w.s("id") && t.o("completionDetails")?.getAsJsonArray("attachments")?.any { it.asJsonObject.s("attachmentId") == id } == true
        } ?: fail(404, 1400, "No completed task holds attachment $id")
        uploads[id] = parts["blob"] ?: fail(400, 1900, "blob missing")
        owner.getAsJsonArray("attachments")?.map { it.asJsonObject }?.filter { it.s("attachmentId") == id }?.forEach { it.addProperty("status", "UPLOADED") }
        return obj("id" to id, "type" to parts["type"]?.decodeToString())
    }

    private fun analytics(w: JsonObject, period: String, start: Long?, end: Long?): JsonObject {
        // A period this server no longer serves asks for a newer SDK (seed "analyticsPeriods" narrows them).
        if (period !in (seed["analyticsPeriods"]?.asJsonArray?.map { it.asString } ?: listOf("week", "month", "year", "custom"))) fail(400, 2212, "Upgrade required")
        val to = end ?: now()
        val from = start ?: (to - 86_400_000L * (mapOf("week" to 7, "month" to 30, "year" to 365)[period] ?: fail(400, 1000, "Unknown period $period")))
        val done = tasks.values.filter { it.s("worker") == w.s("id") && it.has("completionDetails") && it.o("completionDetails")!!.l("time") in from..to }
        return obj("period" to period, "startTimestamp" to from, "endTimestamp" to to, "tasksCompleted" to done.size,
            "tasksSucceeded" to done.count { it.o("completionDetails")!!.b("success") }, "tasksFailed" to done.count { !it.o("completionDetails")!!.b("success") },
            "distance" to done.sumOf { it.o("computed")!!.d("distance") }, "duration" to done.sumOf { it.o("computed")!!.d("duration") })
    }

    private fun contacts(w: JsonObject): JsonObject {
        val others = workers.values.filter { it !== w && it.s("organization") == w.s("organization") }
            .map { obj("id" to it["id"], "organization" to it["organization"], "type" to "worker", "name" to it["name"], "timeLastSeen" to it.l("timeLastSeen")) }
        return obj("contacts" to others + seed.getAsJsonArray("admins").map { it.asJsonObject.deepCopy().apply { add("organization", w["organization"]) } })
    }

    // WebSocket

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) { sockets[webSocket] = Conn() } }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            val m = JsonParser.parseString(text).asJsonObject
            val c = sockets[webSocket] ?: return
            when (m.s("channel")) {
                "subscribe" -> {
                    val t = access[m.s("auth")]
                    when {
                        t == null -> webSocket.send(obj("channel" to "admin", "type" to "auth", "error" to 1003).toString())
                        t.expires < now() -> webSocket.send(obj("channel" to "admin", "type" to "auth", "error" to 1002).toString())
                        else -> { c.worker = t.worker; c.lastPong = now(); webSocket.send(obj("channel" to "subscribe", "type" to "subscribe").toString()) }
                    }
                }
                "ping" -> if (m.s("type") == "pong") c.lastPong = now()
                "locations" -> c.worker?.let { id ->
                    val d = m.getAsJsonObject("data")
                    record(workers[id]!!, d.getAsJsonArray("location"), now(), d.b("isMocked"), "websocket")
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(lock) { sockets.remove(webSocket) } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(lock) { sockets.remove(webSocket) } }
    }

    private fun pingAll() = synchronized(lock) {
        sockets.forEach { (ws, c) ->
            if (c.worker == null) return@forEach
            if (now() - c.lastPong > 3 * PING_MS) { c.worker = null; ws.close(1001, "no pong") } else ws.send(PING)
        }
    }

    /** Sends one sync diff with [updates] to the worker's subscribed sockets; returns its commit time. */
    private fun sync(w: JsonObject, vararg updates: JsonObject): Long {
        val commitTime = stamp()
        val msg = obj("channel" to "sync", "type" to "diff", "commitTime" to commitTime, "updates" to updates.toList()).toString()
        sockets.filterValues { it.worker == w.s("id") }.keys.forEach { it.send(msg) }
        return commitTime
    }

    private fun upd(collection: String, o: JsonObject, data: JsonObject, type: String = "update") =
        obj("id" to o["id"], "type" to type, "collection" to collection, "data" to data)

    /** Sets [fields] and a new timeLastModified on [o]; returns those fields as a diff's data. */
    private fun change(o: JsonObject, vararg fields: Pair<String, Any?>): JsonObject =
        obj(*fields, "timeLastModified" to stamp()).also { d -> d.entrySet().forEach { (k, v) -> o.add(k, v.deepCopy()) } }

    // Helpers

    private fun index(key: String) = seed.getAsJsonArray(key).map { it.asJsonObject }.associateByTo(LinkedHashMap()) { it.s("id")!! }
    private fun accounts(phone: String?) = workers.values.filter { norm(it.s("phone")) == norm(phone) }
    private fun norm(phone: String?) = phone.orEmpty().removePrefix("+")
    private fun now() = System.currentTimeMillis()
    private fun stamp() = maxOf(now(), lastStamp + 1).also { lastStamp = it }
    private fun uuid(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")
    private fun fail(status: Int, error: Int, message: String): Nothing = throw Fail(status, error, message)
    private fun json(body: Any?, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(jv(body).toString())

    private fun basicAuth(key: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        val hex = mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        return "Basic " + Base64.getEncoder().encodeToString(":$hex".toByteArray())
    }

    private fun meters(a: JsonArray, b: JsonArray): Double {
        val (lng1, lat1, lng2, lat2) = listOf(a[0], a[1], b[0], b[1]).map { Math.toRadians(it.asDouble) }
        return 12_742_000 * asin(sqrt(sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)))
    }

    private fun jv(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Iterable<*> -> JsonArray().apply { v.forEach { add(jv(it)) } }
        else -> error("Not JSON: $v")
    }

    private fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply { fields.forEach { (k, v) -> add(k, jv(v)) } }
    private fun JsonObject.value(k: String) = get(k)?.takeUnless { it.isJsonNull }
    private fun JsonObject.s(k: String) = value(k)?.asString
    private fun JsonObject.b(k: String) = value(k)?.asBoolean == true
    private fun JsonObject.l(k: String) = value(k)?.asLong ?: 0L
    private fun JsonObject.d(k: String) = value(k)?.asDouble ?: 0.0
    private fun JsonObject.o(k: String) = value(k)?.takeIf { it.isJsonObject }?.asJsonObject
    private fun JsonObject.ids(k: String) = value(k)?.asJsonArray?.map { it.asString }.orEmpty()

    companion object {
        private const val PING_MS = 5_000L
        private const val PING = """{"channel":"ping","type":"ping"}"""
    }
}
