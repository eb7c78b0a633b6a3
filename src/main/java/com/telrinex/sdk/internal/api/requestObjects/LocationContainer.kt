/*
 * Carries one location sample: offset time, coordinate list, mock flag, altitude, bearing and
 * speed.
 */
package com.telrinex.sdk.internal.api.requestObjects

data class LocationContainer(
        val offsetTime: Double,
        val location: List<Double>,
        val isMocked: Boolean,
        val altitude: Double,
        val bearing: Double,
        val speed: Double
)
