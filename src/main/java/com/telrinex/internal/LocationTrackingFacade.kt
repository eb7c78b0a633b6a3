/*
 * Thin front for the location tracking cache: properties read the current model and
 * mocked-location count, pause and resume are serialized on this instance, and startTracking seeds
 * a fresh model before clearing counters.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingEntity
import com.telrinex.sdk.internal.unreleasedInterfaces.LocationTrackingModel
import org.koin.core.annotation.Single

@Single
internal class LocationTrackingFacade(private val locationTrackingCacheManager: LocationTrackingCache) {
    val locationModel: LocationTrackingModel?
        get() = locationTrackingCacheManager.getCurrentModel()

    val mockedLocationsCount: Int
        get() = locationTrackingCacheManager.getMockedCount()

    @Synchronized
    fun resumeTracking() {
        locationTrackingCacheManager.resume()
    }

    @Synchronized
    fun pauseTracking() {
        locationTrackingCacheManager.pause()
    }

    fun setEstimatedServerDistance(distance: Double) {
        locationTrackingCacheManager.setDistance(distance)
    }

    fun startTracking(taskId: String) {
        // The model is stamped with the current wall-clock time in milliseconds, and counters are
        // reset only after the save returns.
        locationTrackingCacheManager.saveEntity(
            LocationTrackingEntity(
                "",
                LocationTrackingModel(taskId, System.currentTimeMillis())
            )
        )
        locationTrackingCacheManager.resetCounters()
    }
}
