/*
 * Location payload tagged with a device id and a mock flag.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class HTTPLocationContainer(
    val deviceId: String,
    val location: List<Double>,
    val isMocked: Boolean
)
