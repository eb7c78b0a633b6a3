/*
 * Immutable value holding optional barcode data and a flag that defaults to false.
 */
package com.telrinex.sdk.internal.models.data

data class BarcodeRequiredInt(
    val data: String?,
    val blockCompletion: Boolean = false
)
