/*
 * Tests of CoreManager: log output is filtered by the level set for logcat and for Timber, and
 * refetchData makes the tasks request again.
 */
package com.pelrovo.worker

import android.util.Log
import com.telrinex.sdk.dataModels.RefetchDataResponse
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.TelrinexFcmManager
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class CoreManagerTest {
    private val core get() = CoreManager.instance

    @Test
    fun logcatAndTimberDropMessagesBelowTheLevel() {
        WorkerApp.launch()
        // An unreadable WebSocket message logs an error; a token refresh logs at debug level.
        fun logBoth(token: String) {
            PrivateSDKManager.instance.processWebSocketMessage("{")
            TelrinexFcmManager.instance.handleTokenRefresh(token)
            // Gives the app half a second to process both calls and write their log lines before
            // the test reads them.
            WorkerApp.runFor(500)
        }
        // SDK lines are picked out by their "SDK:" tag prefix and a log level, keeping just the
        // messages.
        fun sdkLogs(type: Int) = ShadowLog.getLogs().filter { it.tag.startsWith("SDK:") && it.type == type }.map { it.msg }
        core.enableLogcatLog(Log.ERROR)
        logBoth("first")
        assertTrue(sdkLogs(Log.ERROR).any { it.startsWith("Could not parse WebSocket message") })
        // At ERROR the parse failure is logged but nothing at DEBUG is.
        assertEquals(emptyList<String>(), sdkLogs(Log.DEBUG))
        core.enableLogcatLog(Log.DEBUG)
        logBoth("second")
        assertTrue(sdkLogs(Log.DEBUG).contains("handleTokenRefresh second"))

        // A copy-on-write list, since the tree may be called on app threads while the test thread
        // reads it.
        val planted = CopyOnWriteArrayList<Pair<Int, String>>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { planted += priority to message }
        })
        try {
            core.enableTimberLog(Log.WARN)
            logBoth("third")
            assertTrue(planted.any { it.first == Log.ERROR && it.second.startsWith("Could not parse WebSocket message") })
            assertEquals(emptyList<Pair<Int, String>>(), planted.filter { it.first == Log.DEBUG })
            // After switching to Timber at WARN, the tree gets errors but no debug lines, and
            // logcat no longer shows this token's debug line even though its level was DEBUG.
            assertTrue(sdkLogs(Log.DEBUG).none { it == "handleTokenRefresh third" })
        } finally {
            Timber.uprootAll()
        }
    }

    @Test
    fun refetchDataFetchesTheModelsAgain() = withDana { server ->
        val fetches = server.served().count { it == "GET tasks" }
        assertEquals(RefetchDataResponse.SUCCESS, await { core.refetchData() })
        assertTrue(server.served().count { it == "GET tasks" } > fetches)
    }
}
