/*
 * Request body that pairs a device ID with a last location, which may be null.
 */
package com.telrinex.sdk.internal.api.requestObjects

data class StartTaskRequestBody(
        val deviceId: String,
        val lastLocation: TaskLocationData?
)
