package com.telrinex.sdk.dataModels

import com.telrinex.sdk.internal.models.data.IdentityInt

/**
 * Constructor for TaskCompletionDetails object
 *
 * @param success True if task was successfully completed. False if otherwise.
 * @param completionNotes A message included with the task. An empty string indicates that there is no message.
 * @param signatureText The name of the recipient who signed for the task as image
 * @param attachments List of attachment objects representing the photo or signature attached to the task
 * @param completionStatusReason Completion status reasons id's
 * @param failureNotes Completion failure notes
 * @param successNotes Completion success notes
 * @param barcodes a list of barcode objects representing a barcode event attached to the task
 */
data class TaskCompletionDetails(
  val success: Boolean,
  val completionNotes: String?,
  val signatureText: String?,
  val attachments: List<Attachment>,
  val completionStatusReason: String?,
  val failureNotes: String?,
  val successNotes: String?,
  val barcodes: List<Barcode>
) {
  // Module-scoped variable for age verification identity.
  internal var identity: IdentityInt? = null
    /**
     * Only setAgeVerification assigns identity; it stays null until that is called.
     */
    private set

  // Field to represent notes from either success or failure information
  internal val notes: String?

  init {
    // Logic to handle construction of notes field
    var notesFromSuccessFailure: String?
    if (!success && !failureNotes.isNullOrEmpty()) {
      // Failure notes are used only when success is false and they are non-empty; otherwise the
      // later branches apply.
      notesFromSuccessFailure = failureNotes
      if (!completionNotes.isNullOrEmpty()) {
        // Completion notes come first, then a blank line, e.g. "Gate locked" and "No answer" give
        // "Gate locked\n\nNo answer". trimIndent also strips indentation shared by every non-blank
        // line.
        notesFromSuccessFailure = "$completionNotes\n\n$failureNotes".trimIndent()
      }
    } else if (success && !successNotes.isNullOrEmpty()) {
      notesFromSuccessFailure = successNotes
      if (!completionNotes.isNullOrEmpty()) {
        notesFromSuccessFailure = "$completionNotes\n\n$successNotes".trimIndent()
      }
    } else {
      // Falls back to completionNotes, which may be null, e.g. a successful task with empty
      // successNotes ignores failureNotes.
      notesFromSuccessFailure = completionNotes
    }

    notes = notesFromSuccessFailure
  }

  /**
   * Sets identity for the object
   */
  fun setAgeVerification(
    scan: Boolean,
    documentType: String?,
    documentId: String?,
    issuingCountry: String?,
    dob: Long,
    dateIssued: Long,
    expirationDate: Long,
    firstName: String?,
    lastName: String?,
    middleName: String?,
    failedScanCount: Int
  ) {
    // Each call replaces any earlier identity; the scan flag is stored as "scan" or "manual".
    identity = IdentityInt(
      if (scan) "scan" else "manual",
      documentType,
      documentId,
      issuingCountry,
      dob,
      dateIssued,
      expirationDate,
      firstName,
      lastName,
      middleName,
      failedScanCount
    )
  }
}
