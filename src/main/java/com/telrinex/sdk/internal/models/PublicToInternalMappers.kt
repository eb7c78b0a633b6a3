/*
 * Converts the public task-completion details into the internal request object. Barcodes and
 * attachments are mapped one by one, and values the caller supplies are added. Koin creates one
 * instance, which holds the SdkSettings used to stamp each barcode with the device id. The two
 * private mappers are reached only through the completion method.
 */
package com.telrinex.sdk.internal.models

import com.telrinex.internal.SdkSettings
import com.telrinex.sdk.dataModels.Attachment
import com.telrinex.sdk.dataModels.Barcode
import com.telrinex.sdk.dataModels.TaskCompletionDetails
import com.telrinex.sdk.internal.api.requestObjects.LocalTrackingInfo
import com.telrinex.sdk.internal.api.requestObjects.TaskCompletionDetailsInt
import com.telrinex.sdk.internal.models.data.AttachmentInt
import com.telrinex.sdk.internal.models.data.BarcodeInt
import org.koin.core.annotation.Single

@Single
class PublicToInternalMappers(private val sdkSharedPreferences: SdkSettings) {

    private fun attachmentToAttachmentInt(attachment: Attachment): AttachmentInt {
        return AttachmentInt(attachment.attachmentId, attachment.attachmentType, attachment.status)
    }

    private fun barcodeToBarcodeInt(barcode: Barcode): BarcodeInt {
        // The device id comes from SdkSettings for every barcode rather than from the barcode
        // itself, while the other fields copy across in the constructor's order.
        return BarcodeInt(sdkSharedPreferences.getDeviceId(), barcode.symbology, barcode.data, barcode.location, barcode.time, barcode.wasRequested)
    }

    /**
     * mockedLocationsCount and localTrackingInfo are not part of TaskCompletionDetails, so the
     * caller passes them in, and a null localTrackingInfo goes through unchanged.
     */
    internal fun taskCompletionDetailsToTaskCompletionDetailsInt(taskCompletionDetails: TaskCompletionDetails, mockedLocationsCount: Int, localTrackingInfo: LocalTrackingInfo?): TaskCompletionDetailsInt {
        // The map calls keep input order, so the internal lists line up with the public ones.
        val barCodes = taskCompletionDetails.barcodes.map { barcode -> barcodeToBarcodeInt(barcode) }
        val attachments = taskCompletionDetails.attachments.map { attachment -> attachmentToAttachmentInt(attachment) }

        return TaskCompletionDetailsInt(
            success = taskCompletionDetails.success,
            notes = taskCompletionDetails.notes,
            signatureText = taskCompletionDetails.signatureText,
            attachments = attachments,
            completionStatusReason = taskCompletionDetails.completionStatusReason,
            failureNotes = taskCompletionDetails.failureNotes,
            successNotes = taskCompletionDetails.successNotes,
            barcodes = barCodes,
            identity = taskCompletionDetails.identity,
            mockedLocationsCount = mockedLocationsCount,
            localTrackingInfo = localTrackingInfo
        )
    }
}
