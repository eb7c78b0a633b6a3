/*
 * Room database that declares four entity tables at schema version 6 and registers three converter
 * classes for their non-primitive columns. Room's generated subclass implements the abstract DAO
 * getters. clearAllDatabases moves to the IO dispatcher and deletes each table's rows through its
 * own DAO. It then calls clearAllTables to finish the wipe.
 */
package com.telrinex.sdk.internal.repository

import androidx.annotation.WorkerThread
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingDao
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingDataConverters
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingEntity
import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsDao
import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsEntity
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTaskDao
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTaskEntity
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTasksDataConverters
import com.telrinex.sdk.internal.repository.core.cache.CoreDao
import com.telrinex.sdk.internal.repository.core.cache.CoreDataConverters
import com.telrinex.sdk.internal.repository.core.cache.CoreEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Room requires this version to be raised whenever these entities' columns change. exportSchema =
 * false means no schema JSON file is written at build time.
 */
@Database(entities = [CoreEntity::class, AnalyticsEntity::class, LocationTrackingEntity::class, CompletedTaskEntity::class], version = 6, exportSchema = false)
@TypeConverters(CoreDataConverters::class, CompletedTasksDataConverters::class, LocationTrackingDataConverters::class)
internal abstract class TelrinexRoomDatabase : RoomDatabase() {
    abstract fun getCoreDao(): CoreDao
    abstract fun getAnalyticsDao(): AnalyticsDao
    abstract fun getLocationTrackingDao(): LocationTrackingDao
    abstract fun getCompletedTaskDao(): CompletedTaskDao

    /**
     * Method for clearing the database
     */
    @WorkerThread
    suspend fun clearAllDatabases() {
        // Room rejects clearAllTables on the main thread, so all the deletes run on the IO
        // dispatcher whatever thread the caller suspends from.
        return withContext(Dispatchers.IO) {
            getAnalyticsDao().clearDB()
            getCompletedTaskDao().clearDB()
            getLocationTrackingDao().clearDB()
            getCoreDao().clearDB()
            // Runs after the per-DAO deletes and empties every table listed in @Database in a
            // single call, including any table whose DAO delete was skipped.
            clearAllTables()
        }
    }
}
