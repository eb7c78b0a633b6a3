/*
 * Lists the outcomes of completing a task: one success and four error kinds.
 */
package com.telrinex.sdk.dataModels

enum class CompleteTaskResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ALREADY_COMPLETED_ERROR,
    REQUIRED_PROPERTY_NOT_PROVIDED
}
