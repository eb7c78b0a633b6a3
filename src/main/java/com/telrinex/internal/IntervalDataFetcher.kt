/*
 * Keeps core data refreshed through CoreDataRepository while the driver is on duty. initialize
 * does a first fetch, registers for connectivity events and collects driverFlow: each on-duty
 * emission fetches and starts a fixed-delay executor task, and a null or off-duty emission cancels
 * that task. A connectivity gain, or any connected event after a failed fetch, launches an extra
 * fetch. Every fetch goes through fetchModels, which a mutex serializes and which skips non-forced
 * calls within 15 seconds of the last success. destroy undoes registration, jobs and executor so
 * initialize can run again.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.unreleasedInterfaces.ConnectivityStateListener
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.annotation.Single

@Single
internal class IntervalDataFetcher(
    private val driverRepository: DriverRepository,
    private val coreDataRepository: CoreDataRepository,
    private val sdkSharedPreferences: SdkSettings,
    private val coroutineAppScope: CoroutineScope,
    private val connectivityProvider: ConnectivityMonitor
) : ConnectivityStateListener {

    companion object {
        private const val TAG = "SDK:IntervalDataFetcher"
        /**
         * Milliseconds that must pass after a successful fetch before a non-forced fetch runs.
         */
        private const val LEAST_TIMEOUT_AFTER_SUCCESS = 15_000
    }

    private var executor: ScheduledExecutorService? = null
    private var future: Future<*>? = null
    /**
     * Read from pollInterval in initialize and used as both the initial and the fixed delay of the
     * periodic task.
     */
    private var fetchIntervalMs: Long = 0
    /**
     * Set when the last attempted fetch threw, so a connected event retries even without a
     * connectivity change.
     */
    private var fetchFailed: Boolean = false

    // Long.MAX_VALUE plus the timeout overflows, so the first fetch is not throttled.
    private var latestFetchTime: Long = Long.MAX_VALUE

    /**
     * Lets a connected event fetch only on a change from disconnected, unless the last fetch
     * failed.
     */
    private var networkConnected: Boolean = false
    /**
     * Serializes fetchModels so the throttle check and the update of latestFetchTime are not
     * interleaved between callers.
     */
    private val fetchMutex = Mutex()

    private var driverUpdatesJob: Job? = null

    override fun onStateChange(state: NetworkState) {
        if (state is NetworkState.ConnectedState.ConnectedLegacy ||
            state is NetworkState.ConnectedState.Connected) {
            // The launched fetch still passes the throttle in fetchModels, so it may be skipped.
            if (!networkConnected || fetchFailed) {
                coroutineAppScope.launch { fetchModels() }
            }
            networkConnected = true
        } else if (state is NetworkState.NotConnectedState) {
            networkConnected = false
        }
    }

    override fun toString(): String {
        return "IntervalDataFetcher: fetchFailed = $fetchFailed, " +
                "isDefaultFetchExecutorRunning = $isDefaultFetchRunning, " +
                "defaultFetchInterval = $fetchIntervalMs, " +
                "isNetworkConnected = $networkConnected, " +
                "driverUpdatesJob = ${driverUpdatesJob?.isCancelled == false}, " +
                "latestFetchTime = $latestFetchTime\n"
    }

    /**
     * False when no task was ever scheduled or the last one was cancelled.
     */
    private val isDefaultFetchRunning get() = future?.isCancelled() == false

    private fun cancelDefaultFetch() {
        future?.cancel(true)
    }

    private fun shutdownFetchExecutor() {
        executor?.shutdown()
        executor = null
        // Clearing both makes the next scheduleDefaultFetch create a fresh executor.
        future = null
    }

    private fun runDefaultFetch() {
        // fetchModels suspends, so the executor task launches it on the app scope rather than
        // calling it.
        coroutineAppScope.launch { fetchModels() }
    }

    /**
     * Reached from the driverFlow collector and forceRefetchModels; cancelling the old task first
     * leaves at most one periodic task on the reused executor.
     */
    @Synchronized
    private fun scheduleDefaultFetch() {
        if (!driverRepository.isOnDuty()) {
            return
        }

        if (isDefaultFetchRunning) {
            cancelDefaultFetch()
        }

        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor()
        }

        future = executor?.scheduleWithFixedDelay(
            { runDefaultFetch() },
            fetchIntervalMs,
            fetchIntervalMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Cancel all fetch jobs.
     */
    suspend fun destroy() {
        TelrinexLogger.getInstance().d(TAG, "destroySuspend")
        connectivityProvider.removeListener(this)

        driverUpdatesJob?.cancel()

        cancelDefaultFetch()
        shutdownFetchExecutor()

        // Restores the constructor values so a later initialize starts from the same state.
        fetchFailed = false
        latestFetchTime = Long.MAX_VALUE

        networkConnected = false
    }

    suspend fun initialize() {
        TelrinexLogger.getInstance().d(TAG, "initializeSuspend")
        try {
            // Must succeed; an exception skips listener registration and the collector and is
            // rethrown.
            coreDataRepository.fetchCoreData()

            fetchFailed = false
            // Any fetch within 15 seconds after this, including the first on-duty emission, is
            // skipped by the throttle.
            latestFetchTime = System.currentTimeMillis()

            connectivityProvider.addListener(this)
            fetchIntervalMs = sdkSharedPreferences.pollInterval

            driverUpdatesJob?.cancel()
            driverUpdatesJob = coroutineAppScope.launch {
                driverRepository.driverFlow.collect { driver ->
                    if (driver == null || !driver.onDuty) {
                        cancelDefaultFetch()
                        return@collect
                    }
                    // While a periodic task is running, later on-duty emissions neither fetch nor
                    // reschedule.
                    if (isDefaultFetchRunning) return@collect
                    if (!fetchModels()) {
                        TelrinexLogger.getInstance().d(TAG, "fetch failed")
                    }
                    // Scheduled whether or not the fetch succeeded.
                    scheduleDefaultFetch()
                }
            }
        } catch (e: Exception) {
            TelrinexLogger.getInstance().e(TAG, "initializeSuspend failed $e")
            throw e
        }
    }

    suspend fun forceRefetchModels(): Boolean {
        TelrinexLogger.getInstance().d(TAG, "forceRefetchModels")
        val result = fetchModels(true)
        if (result) {
            // Restarting the schedule puts the next periodic fetch a full interval after this
            // successful fetch.
            scheduleDefaultFetch()
        }

        return result
    }

    suspend fun fetchModels(force: Boolean = false): Boolean {
        fetchMutex.withLock {
            TelrinexLogger.getInstance().d(TAG, "fetchModels $force $latestFetchTime ${System.currentTimeMillis()}")
            // With latestFetchTime 1_000_000, a call at 1_010_000 compares 1_015_000 against it
            // and is skipped, and one at 1_015_000 fetches.
            if (force || latestFetchTime + LEAST_TIMEOUT_AFTER_SUCCESS <= System.currentTimeMillis()) {
                return try {
                    coreDataRepository.fetchCoreData()
                    fetchFailed = false
                    latestFetchTime = System.currentTimeMillis()
                    true
                } catch (e: Exception) {
                    TelrinexLogger.getInstance().e(TAG, "defaultRefetchModels failed $e")
                    fetchFailed = true
                    false
                }
            } else {
                TelrinexLogger.getInstance().d(TAG, "return")
            }
            // A skipped fetch also reports true.
            return true
        }
    }
}
