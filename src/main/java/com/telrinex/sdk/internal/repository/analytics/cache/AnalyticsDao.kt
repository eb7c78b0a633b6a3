/*
 * Room queries for the analytics table: a Flow of one period's rows sorted by start time, an
 * upsert keyed on period and start time, and a full delete.
 */
package com.telrinex.sdk.internal.repository.analytics.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
internal interface AnalyticsDao {
    /**
     * from is backquoted because FROM is an SQL keyword.
     */
    @Query("SELECT * FROM analytics WHERE period = :period ORDER BY `from` ASC")
    fun getAnalyticsFlow(period: String): Flow<List<AnalyticsEntity>>

    /**
     * REPLACE overwrites any row with the same period and from pair.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertData(analyticsEntity: AnalyticsEntity)

    @Query("DELETE FROM analytics")
    suspend fun clearDB()
}
