/*
 * Defines six constants: SUCCESS and five distinct on-duty request errors.
 */
package com.telrinex.sdk.dataModels

enum class OnDutyResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ACTIVE_TASK_ERROR,
    LOCATION_PERMISSION_ERROR,
    ACTIVE_TASK_OTHER_ACCOUNT_ERROR
}
