/*
 * Checks that server changes sent over the WebSocket update tasks, the driver and the vehicle
 * without wiping the caches, that a change naming an open task as the worker's leads to a refetch,
 * and that a destroyed socket stays closed. A second test checks that empty driver and
 * organization caches emit null.
 */
package com.pelrovo.worker

import com.telrinex.internal.DriverCache
import com.telrinex.internal.OrganizationCache
import com.telrinex.internal.WebSocketManager
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.TasksManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveUpdatesTest {
    private lateinit var app: LoggedIn

    /**
     * Checks isInitialized, so a test that failed before creating the session does not fail a
     * second time here.
     */
    @After
    fun stop() { if (::app.isInitialized) app.server.shutdown() }

    @Test
    fun syncDiffsChangeTheTasksAndDriverEventsAndADesyncRefetches() {
        app = LoggedIn()
        // Kept to work out how much of the 15 s fetch spacing is left later on.
        val loggedInAt = System.currentTimeMillis()
        app.onDuty()
        val socket = SdkKoinHolder.getKoin().get<WebSocketManager>()
        assertTrue(WorkerApp.runUntil { socket.isReady() })
        // Looks up a task event map by ID; first throws if no task has it.
        fun t(id: String) = app.tasks().first { it["id"] == id }

        // Consistent diffs publish the caches as they are, changed: nothing is wiped.
        app.server.dispatch("destinations", "d1", "notes" to "Side gate")
        app.server.dispatch("recipients", "r1", "name" to "Alex K.")
        app.server.dispatch("tasks", "t2", "notes" to "Three trays")
        app.server.dispatch("workers", "w1", "name" to "Dana R.")
        app.server.dispatch("vehicles", "v1", "color" to "red")
        assertTrue(WorkerApp.runUntil {
            (t("t1")["destination"] as Map<*, *>)["notes"] == "Side gate" && t("t1")["recipientName"] == "Alex K." &&
                t("t2")["taskNotes"] == "Three trays" && app.driver()["name"] == "Dana R." && DriverManager.instance.driver?.vehicle?.color == "red"
        })
        assertEquals(listOf("t1", "t2", "t3", "t4"), app.tasks().map { it["id"] })
        // Before t4 is assigned, the driver counts three tasks.
        assertEquals(3, app.driver()["taskCount"])

        // A dispatcher assigns t4: the worker's diff names a task the cache holds as open, so the SDK refetches
        // (unforced fetches wait 15 s after the last one; the socket stays up meanwhile, its pings answered).
        WorkerApp.runFor(16000 - (System.currentTimeMillis() - loggedInAt))
        assertTrue(socket.isReady())
        app.server.dispatch("tasks", "t4", "worker" to "w1", "isSelfAssignable" to false)
        app.server.dispatch("workers", "w1", "tasks" to listOf("t1", "t2", "t3", "t4"))
        assertTrue(WorkerApp.runUntil { TasksManager.instance.getTaskById("t4")?.isSelfAssignable == false && app.driver()["taskCount"] == 4 })
        // After the refetch, no task in the list is self-assignable.
        assertFalse(TasksManager.instance.tasks.any { it.isSelfAssignable })

        // A socket closed by destroy while the stored driver is still on duty stays closed.
        socket.destroy()
        assertTrue(WorkerApp.runUntil { !socket.isSocketOpen() })
        // Seven more seconds leave room for any reconnect attempt, and the socket must still be
        // closed.
        WorkerApp.runFor(7000)
        assertFalse(socket.isSocketOpen())
    }

    @Test
    fun theDriverAndOrganizationCachesPublishNullWhenTheyHoldNone() {
        val scope = CoroutineScope(Dispatchers.IO)
        // Fresh caches with nothing stored: updateDriver(null) and publishOrganization must still
        // emit, and each first value is null within 5 s instead of the collectors waiting forever.
        val drivers = DriverCache(scope).apply { updateDriver(null) }
        val organizations = OrganizationCache(scope).apply { publishOrganization() }
        runBlocking {
            withTimeout(5000) {
                assertNull(drivers.sharedDriverFlow.first())
                assertNull(organizations.publicOrganizationFlow.first())
            }
        }
    }
}
