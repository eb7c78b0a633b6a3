/*
 * Task-completion response carrying a type, commit time, model diff updates and metrics.
 */
package com.telrinex.sdk.internal.api.responseObjects

import com.telrinex.sdk.internal.api.requestObjects.ModelDiffUpdate

data class CompleteTaskResponse(
    val type: String,
    val commitTime: Long,
    val update: List<ModelDiffUpdate>,
    val metrics: CompleteTaskResponseMetrics
)
