/*
 * A cached completed task keyed by taskId. completionTime drives the DAO's range queries, and
 * completedTask is stored as JSON text through the registered converters.
 */
package com.telrinex.sdk.internal.repository.completedTasks.cache

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.telrinex.sdk.internal.models.data.CTaskInt

@Entity(tableName = "completed_task")
internal data class CompletedTaskEntity(
    @PrimaryKey
    val taskId: String,
    val completionTime: Long,
    val completedTask: CTaskInt
)
