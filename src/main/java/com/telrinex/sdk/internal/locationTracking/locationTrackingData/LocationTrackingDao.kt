/*
 * Room data-access interface for the location_tracking table that upserts one row, reads every row
 * or deletes them all.
 */
package com.telrinex.sdk.internal.locationTracking.locationTrackingData

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
internal interface LocationTrackingDao {
    /**
     * The upsert is keyed on taskId, so saving the same task again replaces its earlier row.
     */
    @Upsert
    suspend fun insertData(locationTrackingEntity: LocationTrackingEntity)

    @Query("select * from location_tracking")
    suspend fun getLocationTracking(): List<LocationTrackingEntity>

    @Query("delete from location_tracking")
    suspend fun clearDB()
}
