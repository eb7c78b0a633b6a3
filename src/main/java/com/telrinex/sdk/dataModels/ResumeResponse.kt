/*
 * Lists results of a resume call, including a case where one is already running.
 */
package com.telrinex.sdk.dataModels

enum class ResumeResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    UNAVAILABLE_ERROR,
    ALREADY_RUNNING
}
