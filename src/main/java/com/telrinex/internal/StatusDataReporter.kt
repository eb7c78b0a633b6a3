package com.telrinex.internal

import android.content.Context
import android.os.Build

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.requestObjects.StatusData

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.core.annotation.Single

/**
 * Koin keeps one instance, so the executor, future, job and last battery level are state shared by
 * every caller of this reporter.
 */
@Single
internal class StatusDataReporter(
    private val context: Context,
    private val driverRepository: DriverRepository,
    private val coroutineAppScope: CoroutineScope,
    private val batteryStatusManager: BatteryStatusManager
) {

    private var driverUpdatesJob: Job? = null
    private var statusFuture: Future<*>? = null
    private var statusExecutor: ScheduledExecutorService? = null
    /**
     * Battery fraction sent in the last successful push. A value of 0.0 means nothing has been
     * pushed yet, so the next report always pushes.
     */
    private var lastBatteryLevel: Float = 0.0f

    @Synchronized
    private fun startReporting() {
        // The driver flow can report on duty many times in a row. This guard keeps a second
        // schedule from being added on top of the running one.
        if (isReporting) return

        if (statusExecutor == null) {
            statusExecutor = Executors.newSingleThreadScheduledExecutor()
        }
        TelrinexLogger.getInstance().d("SDK:CoreStatusDataReporter", "Start sending regular StatusData updates")
        // The first run is immediate. Each later run starts 600000 ms (10 minutes) after the
        // previous one ends.
        statusFuture = statusExecutor?.scheduleWithFixedDelay({ sendStatusUpdate() } , 0L, 10 * 60 * 1000L, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopReporting() {
        // Does nothing when no schedule exists, so repeated off-duty emissions have no effect.
        statusFuture?.let { future ->
            if (!future.isCancelled) {
                TelrinexLogger.getInstance().d("SDK:CoreStatusDataReporter", "Stop sending regular StatusData updates")
                // Clearing the baseline makes the first report after the next start push without
                // the 3 percent check.
                lastBatteryLevel = 0.0f
                future.cancel(true)
                statusFuture = null
                // A shut-down executor rejects new tasks, so it is dropped here and startReporting
                // creates a fresh one.
                statusExecutor?.shutdown()
                statusExecutor = null
            }
        }
    }

    override fun toString(): String {
        return """DriverStatusManager: isStatusDataPushExecutorRunning = $isReporting, driverUpdatesJob = ${driverUpdatesJob?.isCancelled == false}, latestBatteryLevel = $lastBatteryLevel
            |""".trimMargin()
    }

    /**
     * Only true while a future exists and has not been cancelled. A null future counts as not
     * reporting.
     */
    private val isReporting: Boolean
        get() = statusFuture?.isCancelled == false

    fun observeDriverUpdates() {
        TelrinexLogger.getInstance().d("SDK:CoreStatusDataReporter", "initializeSuspend")
        driverUpdatesJob?.cancel()
        driverUpdatesJob = coroutineAppScope.launch {
            driverRepository.driverFlow.collect {
                // A null driver counts as off duty and stops reporting.
                if (it?.onDuty == true) {
                    startReporting()
                } else {
                    stopReporting()
                }
            }
        }
    }

    private suspend fun reportStatus() {
        val appVersion = getAppVersion(context)
        val batteryLevel: Float = batteryStatusManager.batteryLevel
        val deviceInformation = String.format(
            "%s %s (Android %s)",
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE
        )
        val statusData = StatusData(appVersion = appVersion, batteryLevel = batteryLevel, deviceDescription = deviceInformation)
        // Push only on the first report or when the battery level (a fraction, 0 to 1) moved by more than 0.03 (3
        // percent) since the last successful push
        if ((lastBatteryLevel == 0.0f) ||
            (statusData.batteryLevel > lastBatteryLevel + 0.03f) ||
            (statusData.batteryLevel < lastBatteryLevel - 0.03f)) {
            // With a last level of 0.50, a reading of 0.52 is skipped and 0.535 is pushed.
            val statusDataResponse = driverRepository.pushStatusData(statusData)
            // After a failed push the baseline stays as it was, so the next tick compares against
            // the old level again.
            if (statusDataResponse) {
                lastBatteryLevel = statusData.batteryLevel
            }
        }
    }

    private fun sendStatusUpdate() {
        // The suspend push runs in the app scope, not on the executor thread. Cancelling the
        // future does not cancel coroutines that were already launched.
        coroutineAppScope.launch {
            reportStatus()
        }
    }

    private fun getAppVersion(applicationContext: Context): String {
        return try {
            // If getPackageInfo throws or versionName is null, the result is "unknown".
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    fun destroy() {
        TelrinexLogger.getInstance().d("SDK:CoreStatusDataReporter", "destroySuspend")
        // Observation is cancelled first, so no later emission can restart the schedule after it
        // is stopped.
        driverUpdatesJob?.cancel()
        stopReporting()
    }
}
