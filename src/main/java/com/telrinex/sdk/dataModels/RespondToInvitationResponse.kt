/*
 * Lists three results of answering an invitation: success, network error or internal error.
 */
package com.telrinex.sdk.dataModels

enum class RespondToInvitationResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
