/*
 * Snapshot of tracking statistics: a start timestamp, distance and location totals, gap counts per
 * threshold, success and failure counts per transport, and two closing flags.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class LocalTrackingInfo(
    val taskStartedTimestamp: Long,
    val firstLocationInMs: Long,
    val totalDistance: Long,
    val totalLocations: Long,
    val gap10plusSec: Long,
    val gap30plusSec: Long,
    val gap60plusSec: Long,
    val gap300plusSec: Long,
    val gapLargest: Long,
    val httpSuccessCount: Int,
    val httpFailedCount: Int,
    val websocketSuccessCount: Int,
    val websocketFailedCount: Int,
    val batchSuccessCount: Int,
    val batchFailedCount: Int,
    val mockedLocationsCount: Int,
    val accuracyMoreThan50Count: Int,
    val multipleDevices: Boolean,
    val appNotKilledSinceTaskStarted: Boolean

)
