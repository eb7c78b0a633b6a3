/*
 * Reports the outcome of one attachment upload, including its task ids, error text and retry
 * count, and carries it between Android components as a Parcelable. Fields are written and read
 * back in the same fixed order.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class AttachmentUploadInfo(
        val success: Boolean,
        val signature: Boolean,
        val taskId: String,
        val taskShortId: String,
        val error: String,
        val attachmentId: String,
        val retries: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are sent as ints, 1 for true and 0 for false, and any non-zero value reads back
        // as true.
        parcel.writeInt(if (success) 1 else 0)
        parcel.writeInt(if (signature) 1 else 0)
        parcel.writeString(taskId)
        parcel.writeString(taskShortId)
        parcel.writeString(error)
        parcel.writeString(attachmentId)
        parcel.writeInt(retries)
    }

    companion object CREATOR : Parcelable.Creator<AttachmentUploadInfo> {
        override fun createFromParcel(parcel: Parcel): AttachmentUploadInfo {
            // The !! calls throw if a string slot arrives null.
            return AttachmentUploadInfo(parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<AttachmentUploadInfo?> {
            return arrayOfNulls(size)
        }
    }
}
