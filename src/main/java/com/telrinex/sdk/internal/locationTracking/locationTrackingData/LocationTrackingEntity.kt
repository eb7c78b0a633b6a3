package com.telrinex.sdk.internal.locationTracking.locationTrackingData

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telrinex.sdk.internal.unreleasedInterfaces.LocationTrackingModel

/**
 * Location tracking data of a task persisted to DB.
 *
 * @property taskId id of the tracked task
 * @property data event data collected for Location tracking
 */
@Entity(tableName = "location_tracking")
internal data class LocationTrackingEntity(
    @PrimaryKey val taskId: String,
    val data: LocationTrackingModel,
)
