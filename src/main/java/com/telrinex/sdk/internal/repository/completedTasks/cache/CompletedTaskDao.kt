/*
 * Room access to completed_task rows: a batch upsert by taskId, reads of rows completed at or
 * after a timestamp (as a Flow or once), a Flow for one task, and a full delete.
 */
package com.telrinex.sdk.internal.repository.completedTasks.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
internal interface CompletedTaskDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertData(completedTaskEntities: List<CompletedTaskEntity>)

    @Query("SELECT * FROM completed_task  WHERE completionTime >= :from ORDER BY completionTime ASC")
    fun getCompletedTasksFlow(from: Long): Flow<List<CompletedTaskEntity>>

    /**
     * A plain blocking query that runs on the calling thread, so it must be called off the main
     * thread.
     */
    @Query("SELECT * FROM completed_task  WHERE completionTime >= :from ORDER BY completionTime ASC")
    fun getCompletedTasks(from: Long): List<CompletedTaskEntity>

    /**
     * taskId is the primary key, so each emitted list holds zero or one row.
     */
    @Query("SELECT * FROM completed_task  WHERE taskId == :taskId")
    fun getCompletedTask(taskId: String): Flow<List<CompletedTaskEntity>>

    @Query("DELETE FROM completed_task")
    suspend fun clearDB()
}
