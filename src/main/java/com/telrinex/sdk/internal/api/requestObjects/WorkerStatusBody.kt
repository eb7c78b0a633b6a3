/*
 * Request body pairing an integer worker status with a device id.
 */
package com.telrinex.sdk.internal.api.requestObjects

data class WorkerStatusBody(val status: Int, val deviceId: String )
