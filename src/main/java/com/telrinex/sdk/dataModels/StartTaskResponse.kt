/*
 * Lists seven results of starting a task: one success and six failure kinds.
 */
package com.telrinex.sdk.dataModels

enum class StartTaskResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    UNAVAILABLE_ERROR,
    ACTIVE_TASK_ERROR,
    ALREADY_STARTED_ERROR,
    PREREQUISITE_NOT_COMPLETED_ERROR
}
