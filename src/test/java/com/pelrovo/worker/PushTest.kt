/*
 * Checks how push notifications reach the SDK's FCM manager, and defines two helpers that the
 * other test classes share: withDana, which runs a body logged in as worker w1, and await, which
 * runs a suspending block while the app is pumped. The tests check how payloads are decoded with
 * and without a session, which kinds lead to a task refetch, signature marking, worker deletion
 * and registration-token submission. Effects are read back from the backend server's log of served
 * routes and its registration tokens, or from the SDK managers' state.
 */
package com.pelrovo.worker

import backend.BackendServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.google.firebase.messaging.FirebaseMessaging
import com.telrinex.internal.SessionCache
import com.telrinex.internal.WebSocketManager
import com.telrinex.sdk.dataModels.TelrinexFcmNotification
import com.telrinex.sdk.dataModels.TelrinexFcmNotification.*
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.SessionManager
import com.telrinex.sdk.managers.TasksManager
import com.telrinex.sdk.managers.TelrinexFcmManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the server with the seed [edit] gives, launches the app, runs [before], logs in as w1 and runs [body]. */
internal fun withDana(edit: (String) -> String = { it }, before: (BackendServer) -> Unit = {}, body: (BackendServer) -> Unit) {
    // The login promise is ignored. Readiness is judged instead by CoreManager being initialized
    // and TasksManager holding tasks, polled for up to 30000 ms and asserted. The finally block
    // shuts the server down even when body fails.
    val server = WorkerApp.startServer(edit)
    try {
        val module = WorkerApp.launch()
        // before runs after launch but ahead of the login, so it acts on an app with no session.
        before(server)
        module.login(WritableNativeMap().apply { putString("phoneNumber", "15550100001"); putString("password", "harbor-dana") },
            object : Promise { override fun resolve(value: Any?) {}; override fun reject(code: String, message: String?) {} })
        assertTrue(WorkerApp.runUntil(30000) { CoreManager.instance.isInitialized && TasksManager.instance.tasks.isNotEmpty() })
        body(server)
    } finally {
        server.shutdown()
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
/** Runs [block] on the SDK's side while the app runs; returns its result. */
internal fun <T> await(millis: Long = 15000, block: suspend () -> T): T {
    // The block runs on GlobalScope, off the test thread, while runUntil pumps the app. If the
    // block has not finished within millis, the assertion fails. getCompleted rethrows the block's
    // exception if the block failed.
    val result = GlobalScope.async { block() }
    assertTrue(WorkerApp.runUntil(millis) { result.isCompleted })
    return result.getCompleted()
}

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val fcm get() = TelrinexFcmManager.instance
    /**
     * Hands the data straight to the manager with "backend" as the sender and returns the kind it
     * decodes.
     */
    private fun push(vararg data: Pair<String, String>) = fcm.onTelrinexFcmNotificationReceived(mapOf(*data), "backend")
    /**
     * Counts exact matches of the route string in the server's served log.
     */
    private fun BackendServer.count(route: String) = served().count { it == route }

    @Test
    fun serverPushOfANewTaskRefetchesTheTasks() = withDana { server ->
        val before = server.count("GET tasks")
        // The message is delivered to the device's current token rather than handed to the
        // manager. The only check is that GET tasks is served more often than before.
        val token = FirebaseMessaging.getInstance().token.result
        FirebaseMessaging.deliver(token, mapOf("action" to "new", "id" to "t9"), "backend")
        assertTrue(WorkerApp.runUntil { server.count("GET tasks") > before })
    }

    @Test
    fun withoutASessionKindsDecodeButOnlyProvisioningActs() {
        val server = WorkerApp.startServer()
        try {
            WorkerApp.launch()
            // Each payload is paired with the kind it must decode to. For tasksListChanged and
            // selfAssignableTasksChanged the kind depends on cause, and a missing or unlisted
            // cause gives Unknown.
            val kinds = mapOf<Map<String, String>, TelrinexFcmNotification>(
                mapOf("action" to "update") to ActiveTaskUpdated,
                mapOf("action" to "new", "id" to "t1") to NewTaskAssigned,
                mapOf("action" to "new") to NewTasksAssigned,
                mapOf("action" to "removed", "id" to "t1") to TaskRemoved,
                mapOf("action" to "removed") to TasksRemoved,
                mapOf("action" to "tasksListChanged", "cause" to "taskDeleted") to TaskRemoved,
                mapOf("action" to "tasksListChanged", "cause" to "batchTaskDeleted") to TasksRemoved,
                mapOf("action" to "tasksListChanged", "cause" to "forceCompletion") to ActiveTaskForceCompleted,
                mapOf("action" to "tasksListChanged", "cause" to "assignment") to Unknown,
                mapOf("action" to "tasksListChanged") to Unknown,
                mapOf("action" to "selfAssignableTasksChanged", "cause" to "newTaskAvailable") to NewTaskAvailableSelfAssignment,
                mapOf("action" to "selfAssignableTasksChanged", "cause" to "taskNotAvailable") to TaskSelfAssignmentRemoved,
                mapOf("action" to "selfAssignableTasksChanged", "cause" to "configChange") to Unknown,
                mapOf("action" to "taskCompletionReasonsChanged") to Unknown,
                mapOf("action" to "driverAppConfigChanged") to Unknown,
                mapOf("action" to "barcodeLicenseUpdate") to Unknown,
                mapOf("action" to "recipientSignatureCaptured", "task" to "t1") to RecipientSignatureCaptured,
                mapOf("action" to "forceOffDuty") to DriverForcedOffDuty,
                mapOf("action" to "workerDeleted", "workerId" to "w1") to Unknown,
                mapOf("other" to "x") to Unknown)
            // data.toString() labels the payload that fails.
            kinds.forEach { (data, kind) -> assertEquals(data.toString(), kind, fcm.onTelrinexFcmNotificationReceived(data, "backend")) }

            var stored: android.util.Pair<String, String>? = null
            // The collector starts before the provision push, and runFor(300) gives it time to
            // subscribe. The test then reads the first session pair stored after the push.
            GlobalScope.launch { stored = SdkKoinHolder.getKoin().get<SessionCache>().pairFlow.first() }
            WorkerApp.runFor(300)
            // A provision push decodes to Unknown, yet its privateKey must end up stored as the
            // first element of the pair.
            assertEquals(Unknown, push("action" to "provision", "privateKey" to "k1", "issuedAt" to "1700000000000"))
            assertTrue(WorkerApp.runUntil(5000) { stored != null })
            assertEquals("k1", stored!!.first)
            WorkerApp.runFor(1000)
            // Without a session, no push above may reach the server, so the served log must stay
            // empty.
            assertEquals(emptyList<String>(), server.served())
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun signatureCapturedMarksOnlyTheActiveTask() = withDana({ it.replace(""""activeTask": null, "tasks": ["t1", "t2", "t3"]""", """"activeTask": "t1", "tasks": ["t2", "t3"]""") }) {
        // Both pushes decode the same way, but only the one naming the active task t1 may set the
        // flag.
        assertEquals(RecipientSignatureCaptured, push("action" to "recipientSignatureCaptured", "task" to "t2"))
        assertEquals(RecipientSignatureCaptured, push("action" to "recipientSignatureCaptured", "task" to "t1"))
        assertTrue(WorkerApp.runUntil { TasksManager.instance.getTaskById("t1")?.hasRecipientSignature == true })
        assertFalse(TasksManager.instance.getTaskById("t2")!!.hasRecipientSignature)
    }

    @Test
    fun workerDeletedInvalidatesOnlyTheOwnSession() = withDana {
        // Neither another worker's id nor a missing id may end the session, which is checked after
        // 500 ms.
        push("action" to "workerDeleted", "workerId" to "w2")
        push("action" to "workerDeleted")
        WorkerApp.runFor(500)
        assertTrue(CoreManager.instance.isInitialized)
        // Only w1's own id ends the session and empties the account list.
        push("action" to "workerDeleted", "workerId" to "w1")
        assertTrue(WorkerApp.runUntil { !CoreManager.instance.isInitialized })
        assertEquals(emptyList<Any>(), SessionManager.instance.accounts)
    }

    @Test
    fun withTheSocketReadyOnlySettingsPushesRefetch() = withDana({ it.replace(""""onDuty": false, "isResponding": false, "delayTime": 0, "location": [""", """"onDuty": true, "isResponding": false, "delayTime": 0, "location": [""") }) { server ->
        assertTrue(WorkerApp.runUntil { SdkKoinHolder.getKoin().get<WebSocketManager>().isReady() })
        // One more second passes before the baseline, so any GET tasks requests still in flight
        // are counted in it.
        WorkerApp.runFor(1000)
        val before = server.count("GET tasks")
        // With the socket ready, these pushes still decode, but 2000 ms later there must be no new
        // GET tasks.
        assertEquals(NewTaskAssigned, push("action" to "new", "id" to "t9"))
        assertEquals(DriverForcedOffDuty, push("action" to "forceOffDuty"))
        WorkerApp.runFor(2000)
        assertEquals(before, server.count("GET tasks"))
        // This kind of push must still lead to a refetch.
        push("action" to "taskCompletionReasonsChanged", "cause" to "configChange")
        assertTrue(WorkerApp.runUntil { server.count("GET tasks") > before })
    }

    @Test
    fun tokenRefreshIsSubmittedOnceASessionExists() = withDana(before = { server ->
        fcm.handleTokenRefresh("early")
        WorkerApp.runFor(1000)
        assertEquals(0, server.count("POST auth/gcm/regId"))
    }) { server ->
        val token = FirebaseMessaging.getInstance().token.result
        // After login the device's token must be registered for w1, and a later refresh must
        // replace it.
        assertTrue(WorkerApp.runUntil { server.registrationToken("w1") == token })
        fcm.handleTokenRefresh("renewed")
        assertTrue(WorkerApp.runUntil { server.registrationToken("w1") == "renewed" })
    }
}
