package com.telrinex.internal

import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingEntity
import com.telrinex.sdk.internal.unreleasedInterfaces.LocationTrackingModel
import org.koin.core.annotation.Single

@Single
internal class LocationTrackingFacade(private val locationTrackingCacheManager: LocationTrackingCache) {
    val locationModel: LocationTrackingModel?
        get() = locationTrackingCacheManager.getCurrentModel()

    val pendingCount: Int
        get() = locationTrackingCacheManager.getMockedCount()

    @Synchronized
    fun clearTracking() {
        locationTrackingCacheManager.resume()
    }

    @Synchronized
    fun flushTracking() {
        locationTrackingCacheManager.pause()
    }

    fun addDistance(distance: Double) {
        locationTrackingCacheManager.setDistance(distance)
    }

    fun startTracking(taskId: String) {
        locationTrackingCacheManager.saveEntity(
            LocationTrackingEntity(
                "",
                LocationTrackingModel(taskId, System.currentTimeMillis())
            )
        )
        locationTrackingCacheManager.resetCounters()
    }
}
