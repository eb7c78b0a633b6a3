package com.telrinex.sdk.internal.api.requestObjects

/**
 * @property applicationId Application ID assigned to this android app
 * @property deviceDescription Description of the device
 * @property deviceId The worker's device ID
 * @property phone The phone number of the worker
 * @property password The password for the worker
 * @property platform The type of device
 * @property version Version string sent with the request
 * @property integrityToken Integrity token for the device
 */
data class ProvisioningBodyV2 (
        val applicationId: String,
        val deviceDescription: String,
    val deviceId: String,
    val phone: String,
    val password: String,
    val platform: String,
    val version: String,
    val integrityToken: String
)
