/*
 * Describes one attachment by id, type and access token, builds the server image URLs used to show
 * it, and passes it between Android components as a Parcelable. The type string is compared
 * against the companion's constants to tell photos from the two signature kinds, and isPhoto picks
 * which rendered size the URLs request. The companion factories fill only id, type and path, so
 * token and status keep their defaults.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class Attachment(
        val attachmentId: String,
        val attachmentType: String,
        val attachmentPath: String = "",
        val accessToken: String = "",
        val status: String? = "UNAVAILABLE"
) : Parcelable {

    // Falls back to the server-rendered image when no local path is known
    fun getAttachmentUrl(): String {
        var attachmentURL = attachmentPath
        if (attachmentURL.isEmpty()) {
            // Photos request a different rendered size from other types. The id is formatted into
            // the path, and the token is appended as a query parameter.
            attachmentURL = if (isPhoto()) {
                String.format("https://telrinex.com/api/uploadedImage/attachment/%s/800x.png?accessToken=$accessToken", attachmentId)
            } else {
                String.format("https://telrinex.com/api/uploadedImage/attachment/%s/580x.png?accessToken=$accessToken", attachmentId)
            }
        }
        return attachmentURL
    }

    fun getAttachmentThumbnailUrl(): String {
        // Ignores attachmentPath and always builds a server URL. For non-photo types it requests a
        // different size than getAttachmentUrl does.
        return if (isPhoto()) {
            String.format("https://telrinex.com/api/uploadedImage/attachment/%s/800x.png?accessToken=$accessToken", attachmentId)
        } else {
            String.format("https://telrinex.com/api/uploadedImage/attachment/%s/282x.png?accessToken=$accessToken", attachmentId)
        }
    }

    fun isAvailable(): Boolean {
        // A null status and the default status both count as unavailable.
        return status == "AVAILABLE"
    }

    fun isPhoto(): Boolean {
        return attachmentType == AttachmentTypePhoto
    }

    fun isSignedInAppSignature(): Boolean {
        return attachmentType == AttachmentTypeSignature
    }

    fun isContactlessSignature(): Boolean {
        return attachmentType == AttachmentTypeSignatureRecipient
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attachmentId)
        parcel.writeString(attachmentType)
        parcel.writeString(attachmentPath)
        parcel.writeString(accessToken)
        parcel.writeString(status)
    }

    companion object {
        const val AttachmentTypePhoto = "PHOTO"
        const val AttachmentTypeSignatureRecipient = "RECIPIENT_SIGNATURE"
        const val AttachmentTypeSignature = "SIGNATURE"

        fun createPhotoAttachment(attachmentId: String, attachmentPath: String): Attachment {
            return Attachment(attachmentId, AttachmentTypePhoto, attachmentPath)
        }

        fun createSignatureAttachment(attachmentId: String, attachmentPath: String): Attachment {
            return Attachment(attachmentId, AttachmentTypeSignature, attachmentPath)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Attachment> = object : Parcelable.Creator<Attachment> {
            override fun createFromParcel(parcel: Parcel): Attachment {
                // The !! calls hold because writeToParcel writes non-null values for these four
                // fields; only status may come back null.
                return Attachment(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<Attachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
