/*
 * Lists results of self-assigning, including a case where assignment already exists.
 */
package com.telrinex.sdk.dataModels

enum class SelfAssignResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ALREADY_ASSIGNED_ERROR
}
