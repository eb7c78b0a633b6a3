/*
 * Nests one TaskCompletionDetailsInt under a single completionDetails property.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class TaskCompletionDetailsBody(
    val completionDetails: TaskCompletionDetailsInt
)
