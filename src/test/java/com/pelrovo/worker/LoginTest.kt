/*
 * Drives the React Native login bridge end to end against a local backend server. Each test starts
 * the server from a seed it may edit, launches the module, keeps the latest payload of each device
 * event, calls login with a recording promise, and pumps the app until the promise settles and
 * tasks arrive, or until a rejection text shows up. Together the tests cover a successful login, a
 * wrong password and a login left waiting.
 */
package com.pelrovo.worker

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.plain
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Records either the resolved value or a rejection as "code message" text. Both fields are
     * volatile, so runUntil polling on the test thread sees writes made by any thread.
     */
    private class Result : Promise {
        @Volatile var value: Any? = null
        @Volatile var settled = false
        override fun resolve(value: Any?) { this.value = value; settled = true }
        override fun reject(code: String, message: String?) { value = "$code $message"; settled = true }
    }

    /**
     * edit rewrites the seed text before the server starts and defaults to leaving it unchanged.
     * The finally block shuts the server down even when launch or the wait throws.
     */
    private fun login(phone: String, password: String, edit: (String) -> String = { it }): Pair<Result, Map<String, Any?>> {
        val server = WorkerApp.startServer(edit)
        try {
            val module = WorkerApp.launch()
            val events = ConcurrentHashMap<String, Any?>()
            // Events are keyed by name, so a later emission of the same event replaces the earlier
            // one. plain turns each payload into Kotlin maps and lists.
            module.reactApplicationContext.deviceEventEmitter = RCTDeviceEventEmitter { name, data -> events[name] = plain(data) }
            val result = Result()
            module.login(WritableNativeMap().apply { putString("phoneNumber", phone); putString("password", password) }, result)
            // A success needs both a settled promise and a "tasks" event. A rejection is spotted
            // as a String value other than the password, because a successful login resolves with
            // the password itself. The result of runUntil is ignored, so after 30000 ms the
            // assertions run on whatever has arrived.
            WorkerApp.runUntil(30000) { result.settled && events.containsKey("tasks") || result.value is String && result.value != password }
            return result to events
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun loginProvisionsTheDeviceByPushAndSendsTheWorkersData() {
        // The dashed phone form must reach the same worker that the other tests reach with digits
        // only.
        val (result, events) = login("1-555-010-0001", "harbor-dana")
        assertEquals("harbor-dana", result.value)
        assertEquals("Dana Reyes", (events["driver"] as Map<*, *>)["name"])
        assertEquals("Harbor Deliveries", (events["organization"] as Map<*, *>)["name"])
        // The task ids must arrive in this order.
        assertEquals(listOf("t1", "t2", "t3", "t4"), (events["tasks"] as List<*>).map { (it as Map<*, *>)["id"] })
    }

    @Test
    fun wrongPasswordRejectsTheLogin() {
        val (result, _) = login("15550100001", "wrong")
        assertTrue(result.value.toString(), result.value.toString().startsWith("LOGIN_FAILED"))
    }

    @Test
    fun aLoginStillWaitingAfter15SecondsIsRejected() {
        // The device waits for an administrator to verify it, which nobody does here.
        val (result, _) = login("15550100001", "harbor-dana") { it.replaceFirst("\"provisioningMode\": 3", "\"provisioningMode\": 2") }
        // The module's own limit rejects the login, well inside the helper's 30000 ms wait.
        assertEquals("LOGIN_FAILED Login timed out", result.value)
    }
}
