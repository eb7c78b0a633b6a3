/*
 * Describes one completion reason, where only name may be null and every other field is required.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class TaskCompletionReasonInt(
    val id: String,
    val name: String?,
    val displayText: String,
    val requiresNotes: Boolean,
    val completionStatus: String
)
