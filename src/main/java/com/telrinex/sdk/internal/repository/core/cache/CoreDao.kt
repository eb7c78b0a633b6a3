package com.telrinex.sdk.internal.repository.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CoreDao {

    /**
     * Returns a list, but uid is the primary key, so it holds at most one row.
     */
    @Query("SELECT * FROM core_table WHERE uid = :uid")
    suspend fun getCoreData(uid: String): List<CoreEntity>

    /**
     * Removes every row, not only the current uid's.
     */
    @Query("DELETE FROM core_table")
    suspend fun clearDB()

    /**
     * Inserts the entity, replacing any stored row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertData(coreEntity: CoreEntity)
}
