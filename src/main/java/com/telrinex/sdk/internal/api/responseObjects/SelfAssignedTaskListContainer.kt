/*
 * Wraps a nullable list of TaskInt, so callers must handle tasks being null.
 */
package com.telrinex.sdk.internal.api.responseObjects

import com.telrinex.sdk.internal.models.data.TaskInt

data class SelfAssignedTaskListContainer(
    val tasks: List<TaskInt>?
)
