/*
 * Holds one task's mutable tracking record: an id, previous timestamp and coordinates, plus
 * counters, flags and distance totals that start at zero, false or true.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

/**
 * taskStartedTimestamp defaults to whatever tPreviousTimestamp is passed, and firstLocationInMs
 * starts at -1; copy and equals cover every field.
 */
data class LocationTrackingModel(
    var tTaskId: String,
    var tPreviousTimestamp: Long,
    var tLatitude: Double = 0.0,
    var tLongitude: Double = 0.0,
    var taskStartedTimestamp: Long = tPreviousTimestamp,
    var firstLocationInMs: Long = -1L,
    var totalDistance: Long = 0,
    var totalLocations: Long = 0,
    var gap10plusSec: Long = 0,
    var gap30plusSec: Long = 0,
    var gap60plusSec: Long = 0,
    var gap300plusSec: Long = 0,
    var gapLargest: Long = 0,
    var httpSuccessCount: Int = 0,
    var httpFailedCount: Int = 0,
    var websocketSuccessCount: Int = 0,
    var websocketFailedCount: Int = 0,
    var batchSuccessCount: Int = 0,
    var batchFailedCount: Int = 0,
    var mockedLocationsCount: Int = 0,
    var accuracyMoreThan50Count: Int = 0,
    var multipleDevices: Boolean = false,
    var appNotKilledSinceTaskStarted: Boolean = true,
    var estimatedServerDistance: Double = 0.0,
)
