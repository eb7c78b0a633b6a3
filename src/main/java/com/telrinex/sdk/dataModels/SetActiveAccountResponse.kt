/*
 * Lists results of setting the active account, including one for an unaccepted account.
 */
package com.telrinex.sdk.dataModels

enum class SetActiveAccountResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ACCOUNT_NOT_ACCEPTED_ERROR,
    ALREADY_RUNNING
}
