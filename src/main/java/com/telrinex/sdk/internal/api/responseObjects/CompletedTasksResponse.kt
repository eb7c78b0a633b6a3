/*
 * Pairs a list of CTaskInt items with a lastTaskTime Long that may be null.
 */
package com.telrinex.sdk.internal.api.responseObjects

import com.telrinex.sdk.internal.models.data.CTaskInt

internal data class CompletedTasksResponse(
    val tasks: List<CTaskInt>,
    val lastTaskTime: Long?
)
