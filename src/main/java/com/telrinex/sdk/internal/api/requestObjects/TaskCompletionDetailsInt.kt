/*
 * Carries the outcome of completing a task: a success flag, optional notes and reasons,
 * attachments, barcodes, identity and tracking info.
 */
package com.telrinex.sdk.internal.api.requestObjects

import com.telrinex.sdk.internal.models.data.AttachmentInt
import com.telrinex.sdk.internal.models.data.BarcodeInt
import com.telrinex.sdk.internal.models.data.IdentityInt

/**
 * Both lists are non-nullable, so callers pass empty lists when nothing applies.
 */
internal data class TaskCompletionDetailsInt(
    val success: Boolean,
    val notes: String?,
    val signatureText: String?,
    val attachments: List<AttachmentInt>,
    val completionStatusReason: String?,
    val failureNotes: String?,
    val successNotes: String?,
    val barcodes: List<BarcodeInt>,
    val identity: IdentityInt?,
    val mockedLocationsCount: Int,
    val localTrackingInfo: LocalTrackingInfo?,
)
