/*
 * Holds one location fix with elevation, speed, bearing, accuracy and a mock flag.
 */
package com.telrinex.sdk.internal.api.requestObjects

public data class TaskLocationData(
    val location: List<Double>,
    val elevation: Double,
    val speed: Double,
    val bearing: Double,
    val accuracy: Double,
    val isMocked: Boolean,
)
