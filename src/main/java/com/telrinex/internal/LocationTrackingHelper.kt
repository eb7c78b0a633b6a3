/*
 * Delivers each location fix to the server, preferring the websocket and falling back to a single
 * HTTP call, and records every outcome in the tracking cache. Fixes that reach neither channel go
 * into an in-memory buffer. After a later fix is delivered live, the buffer is uploaded as one
 * batch request on the app coroutine scope, at most once per interval. The fields lastBatchTime
 * and batchInProgress gate that upload, and flush discards buffered fixes.
 */
package com.telrinex.internal

import android.location.Location
import android.os.Build
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.requestObjects.BatchLocationsRequestBody
import com.telrinex.sdk.internal.api.requestObjects.HTTPLocationContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
internal class LocationTrackingHelper(
    private val webSocketManager: WebSocketManager,
    private val locationTrackingCacheManager: LocationTrackingCache,
    private val api: API,
    private val sdkSharedPreferences: SdkSettings,
    private val sessionRepository: SessionRepository,
    private val coroutineAppScope: CoroutineScope,
) {
    private val batcher = LocationBuffer()
    /**
     * Starts at zero, so the first eligible batch is never held back by the interval.
     */
    private var lastBatchTime: Long = 0
    /**
     * Set before a batch is launched and cleared in every response branch, which keeps
     * reportLocation from launching a second batch while one is pending.
     */
    private var batchInProgress: Boolean = false

    /**
     * Returns false without a network call when there is no auth info or user id; otherwise
     * returns true only on a success response, which is also counted in the cache.
     */
    private suspend fun sendLocation(lastLocation: Location): Boolean {
        val authInfo = sessionRepository.getAuthInfo() ?: return false
        val userId = authInfo.userId ?: return false
        // Android 12 (API 31) added isMock; older releases use isFromMockProvider.
        val isMocked = if (Build.VERSION.SDK_INT >= 31) lastLocation.isMock else lastLocation.isFromMockProvider
        // Coordinates are sent longitude first, then latitude, together with the device id.
        val result = api.workerServices
            .setWorkerLocation(userId,
                HTTPLocationContainer(
                    sdkSharedPreferences.getDeviceId(),
                    listOf(lastLocation.longitude, lastLocation.latitude),
                    // Locations coming from our own provider are not reported as mocked
                    isMocked && lastLocation.provider != "MY_PROVIDER"))

        return when (result) {
            is NetworkResponse.Success -> {
                locationTrackingCacheManager.recordHttpSuccess()
                true
            }
            is NetworkResponse.NetworkError, is NetworkResponse.ServerError, is NetworkResponse.UnknownError -> {
                false
            }
        }
    }

    /**
     * A websocket send counts as one websocket success. A closed socket or a failed send counts as
     * a websocket failure and then tries HTTP, whose result becomes the return value.
     */
    private suspend fun dispatchLocation(lastLocation: Location): Boolean {
        return if (webSocketManager.isSocketOpen()) {
            if (webSocketManager.sendLocation(lastLocation)) {
                locationTrackingCacheManager.recordWebsocketSuccess()
                true
            } else {
                locationTrackingCacheManager.recordWebsocketFailure()
                sendLocation(lastLocation)
            }
        } else {
            locationTrackingCacheManager.recordWebsocketFailure()
            sendLocation(lastLocation)
        }
    }

    /**
     * A null fix is ignored entirely. A null task only skips recording the fix against a task, and
     * the fix is still dispatched.
     */
    suspend fun reportLocation(activeTask: String?, lastLocation: Location?) {
        if (lastLocation == null) return
        activeTask?.let {
            locationTrackingCacheManager.recordLocation(lastLocation, it)
        }

        // Buffered fixes are retried only after a live send succeeds, so a run of failures just
        // grows the buffer.
        if (dispatchLocation(lastLocation)) {
            batcher.trimExpired()
            if (batcher.hasLocations() && !batchInProgress) {
                val now = System.currentTimeMillis()
                // With the 300_000 ms interval, a batch launched at now = 1_000_000 blocks the
                // next one until now reaches 1_300_000.
                if (lastBatchTime <= now - BATCH_INTERVAL_MS) {
                    batchInProgress = true
                    // The timestamp is taken at launch, not on success, so a failed batch also
                    // waits a full interval before the next attempt.
                    lastBatchTime = now
                    // Without auth info or a user id no batch is sent, and the flag is cleared again.
                    sessionRepository.getAuthInfo()?.let { authInfo ->
                        authInfo.userId?.let { userId ->
                            coroutineAppScope.launch {
                                // The size of this list drives both the success count and how many
                                // buffered fixes are removed.
                                val containers = batcher.toContainers()
                                when (val response = api.workerServices.pushBatchLocations(userId,
                                    BatchLocationsRequestBody(containers))) {
                                    is NetworkResponse.Success -> {
                                        batchInProgress = false
                                        locationTrackingCacheManager.addBatchSuccesses(containers.size)
                                        // Only the sent ones go; fixes buffered meanwhile wait for the next batch.
                                        batcher.removeFirst(containers.size)
                                    }
                                    is NetworkResponse.NetworkError -> {
                                        // Failures leave the buffer intact, so the same fixes are
                                        // offered again in the next batch.
                                        TelrinexLogger.getInstance().d(TAG, "Batch failed " + response.error)
                                        locationTrackingCacheManager.addBatchFailure()
                                        batchInProgress = false
                                    }
                                    is NetworkResponse.ServerError -> {
                                        TelrinexLogger.getInstance().e(TAG, "Batch failed ${response.body}")
                                        locationTrackingCacheManager.addBatchFailure()
                                        batchInProgress = false
                                    }
                                    is NetworkResponse.UnknownError -> {
                                        TelrinexLogger.getInstance().e(TAG, "Batch failed " + response.error)
                                        locationTrackingCacheManager.addBatchFailure()
                                        batchInProgress = false
                                    }
                                }
                            }
                        }
                    } ?: run { batchInProgress = false }
                }
            }
        } else {
            TelrinexLogger.getInstance().w(TAG, "Failed to send location to server")
            // An HTTP failure is recorded even when no HTTP call was made, because sendLocation
            // also returns false when auth info or the user id is missing.
            locationTrackingCacheManager.recordHttpFailure()
            batcher.add(lastLocation)
        }
    }

    /**
     * Discards the buffer contents without sending them.
     */
    fun flush() {
        batcher.clear()
    }

    companion object {
        private const val TAG = "SDK:CoreLocationTrackingHelper"

        // Minimum time between two batch uploads
        private const val BATCH_INTERVAL_MS = 300_000L
    }
}
