/*
 * Request body wrapping a list of LocationContainer entries as one object.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class BatchLocationsRequestBody(
    val locations: List<LocationContainer>
)
