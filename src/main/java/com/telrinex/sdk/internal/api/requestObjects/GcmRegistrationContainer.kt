/*
 * Request body wrapping a single registration id string under regId.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class GcmRegistrationContainer(
    val regId: String
)
