package com.telrinex.sdk.dataModels

/**
 *
 *@param id ID of the organization.
 *@param name Name of the organization.
 *@param image Image of the organization.
 *@param country Country of the organization.
 *@param driverSupportEmail Email for driver support.
 *@param allowDriverInitiateCommunication Indicates whether drivers can initiate communication.
 *@param warnIfTaskStartedBeforeCompleteAfter Display warning if the task is started before the complete after time window.
 *@param completionFailureReasons List of reasons for failing a task.
 *@param completionSuccessReasons List of reasons for succeeding a task.
 *@param selfAssignment Indicates whether drivers are allowed to self-assign tasks to themselves for this organization.
 *@param warnStartTaskOutOfOrder Indicates whether drivers are warned when they start tasks out of order for this organization.
 *@param preventStartTaskOutOfOrder Indicates whether drivers are prevented from starting tasks out of order.
 *@param disableManualBarcode Indicates whether drivers are prevented from entering a (manual) barcode instead of scanning one.
 *@param barcodeScanningEnabled Indicates whether barcode scanning is enabled for this organization.
 *@param ageVerificationEnabled Indicates whether age verification is enabled for this organization.
 *@param imageGalleryEnabledOnPickUp Image gallery on pickup is enabled or not
 *@param imageGalleryEnabledOnDropOff Image gallery on dropoff is enabled or not
 *@param cameraAttachmentOnPickUp Camera attachment on pickup is required/enabled/disabled/Warning
 *@param cameraAttachmentOnDropOff Camera attachment on dropoff is required/enabled/disabled/Warning
 *@param completionNotesOnPickUp Completion notes on pickup is required/enabled/disabled/Warning
 *@param completionNotesOnDropOff Completion notes on dropoff is required/enabled/disabled/Warning
 *@param signatureOnPickUp Signature on pickup is required/enabled/disabled/Warning
 *@param signatureOnDropOff Signature on dropoff is required/enabled/disabled/Warning
 */
data class Organization(
    val id: String,
    val name: String,
    val image: String?,
    val country: String,
    val driverSupportEmail: String?,
    val allowDriverInitiateCommunication: Boolean,
    val warnIfTaskStartedBeforeCompleteAfter: Boolean,
    val completionFailureReasons: List<TaskCompletionReason>,
    val completionSuccessReasons: List<TaskCompletionReason>,
    val selfAssignment: Boolean,
    val warnStartTaskOutOfOrder: Boolean,
    val preventStartTaskOutOfOrder: Boolean,
    val disableManualBarcode: Boolean,
    val barcodeScanningEnabled: Boolean,
    val ageVerificationEnabled: Boolean,
    val imageGalleryEnabledOnPickUp: Boolean,
    val imageGalleryEnabledOnDropOff: Boolean,
    val cameraAttachmentOnPickUp: OrganizationRequirement,
    val cameraAttachmentOnDropOff: OrganizationRequirement,
    val completionNotesOnPickUp: OrganizationRequirement,
    val completionNotesOnDropOff: OrganizationRequirement,
    val signatureOnPickUp: OrganizationRequirement,
    val signatureOnDropOff: OrganizationRequirement
)
