/*
 * Holds one task record as plain values, with nested blocks for completion details, computed
 * figures and identity, and reuses the requirement, override, communication and barcode types from
 * TaskInt.
 */
package com.telrinex.sdk.internal.models.data

/**
 * As a data class, equality, hashing and copy() cover every constructor field. Nullable fields
 * without defaults, such as notes or executor, must still be passed, even as null. Omitted flags
 * read false and omitted numbers zero.
 */
internal data class CTaskInt(
    val id: String,
    val shortId: String,
    val organization: String,
    val notes: String?,
    val pickupTask: Boolean = false,
    val scanOnlyRequiredBarcodes: Boolean = false,
    val isActive: Boolean = false,
    val isFulfilled: Boolean = false,
    val isSelfAssignable: Boolean = false,
    val hasRecipientSignature: Boolean = false,
    val completeAfter: Long = 0,
    val completeBefore: Long = 0,
    val executor: String?,
    val timeCreated: Long = 0,
    val timeLastModified: Long = 0,
    val quantity: Double = 0.0,
    val metadata: List<MetadataInt>?,
    val requirements: TaskInt.Requirements?,
    val recipients: List<RecipientInt>,
    val destination: DestinationInt,
    val overrides: TaskInt.TaskOverrides?,
    val commConfig: TaskInt.CommConfig?,
    val barcodes: TaskInt.BarcodesContainer?,
    val startTime: Long = 0,
    val attachments: List<AttachmentInt>?,
    val completionDetails: CompletionDetails,
    val computed: ComputedContainer,
    val identity: Identity?
) {
    /**
     * An omitted time becomes 0, so a record built without one cannot be told apart from one whose
     * time is zero.
     */
    data class CompletionDetails(
        val success: Boolean = false,
        val notes: String?,
        val failureReason: String?,
        val successReason: String?,
        val time: Long = 0
    )
    /**
     * Only version may be null. Distance and duration fall back to 0.0 when not given.
     */
    data class ComputedContainer(
        val version: Int?,
        val distance: Double = 0.0,
        val duration: Double = 0.0
    )
    /**
     * failedScanCount is 0 when not given.
     */
    data class Identity(
        val inputMethod: String?,
        val failedScanCount: Long = 0
    )
}
