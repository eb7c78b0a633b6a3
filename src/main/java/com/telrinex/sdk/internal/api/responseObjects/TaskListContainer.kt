/*
 * Wraps a non-null list of TaskInt in a field named data.
 */
package com.telrinex.sdk.internal.api.responseObjects

import com.telrinex.sdk.internal.models.data.TaskInt

data class TaskListContainer (
    val data: List<TaskInt>
)
