/*
 * Immutable barcode record: symbology and data, plus optional device, location and time.
 */
package com.telrinex.sdk.internal.models.data

data class BarcodeInt(
    val deviceId: String?,
    val symbology: String,
    val data: String,
    val location: List<Double>?,
    val time: Long?,
    val wasRequested: Boolean
)
