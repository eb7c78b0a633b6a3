package com.telrinex.sdk.dataModels

/**
 * The list of completed tasks data model.
 * @property tasks a list of [CompletedTask]
 * @property status the response status [CompletedTasksResponseStatus]
 */
data class CompletedTasksResponse(
    val tasks: List<CompletedTask>,
    val status: CompletedTasksResponseStatus
)
