/*
 * Task is an immutable record that can be flattened into an Android Parcel and rebuilt from one.
 * writeToParcel writes every field in one fixed order, and Creator.createFromParcel reads them
 * back in exactly that order, because a Parcel holds no field names. Any field that is added,
 * removed or reordered must change in both places at the same position, or every later read is
 * misaligned. The static CREATOR field is how Android locates the Creator when it unparcels a
 * Task.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class Task (
    val id: String,
    val shortId: String,
    val taskNotes: String?,
    val scanOnlyRequiredBarcodes: Boolean,
    val isPickupTask: Boolean,
    val isActive: Boolean,
    val isFulfilled: Boolean,
    val completeAfter: Long,
    val completeBefore: Long,
    val quantity: Float,
    val requiredBarcodes: List<RequiredBarcode>,
    val destination: Destination?,
    val recipientName: String?,
    val recipientTextPhone: String?,
    val recipientVoicePhone: String?,
    val recipientNotes: String?,
    val recipientMetadata: List<TaskMetadata>,
    val minimumAge: Int,
    val isNotesRequired: Boolean,
    val isPhotoRequired: Boolean,
    val isSignatureRequired: Boolean,
    val isSelfAssignable: Boolean,
    val timeLastModified: Long,
    val timeCreated: Long,
    val metadata: List<TaskMetadata>,
    val hasRecipientSignature: Boolean,
    val dependencies: List<String>
): Parcelable {
    /**
     * Returning 0 declares that the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as ints (1 or 0), and nullable strings go straight through writeString.
     * Each list is written as its size followed by its elements. The optional destination is
     * written as a presence flag followed by its body.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortId)
        parcel.writeString(taskNotes)
        parcel.writeInt(if (scanOnlyRequiredBarcodes) 1 else 0)
        parcel.writeInt(if (isPickupTask) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeInt(if (isFulfilled) 1 else 0)
        parcel.writeLong(completeAfter)
        parcel.writeLong(completeBefore)
        parcel.writeFloat(quantity)
        // The count comes first so the reader can size its MutableList; for example, two barcodes
        // write 2 and then two barcode records.
        parcel.writeInt(requiredBarcodes.size)
        requiredBarcodes.forEach { item ->
            item.writeToParcel(parcel, flags)
        }
        // A 0 flag tells the reader to produce null and read no Destination body, so the next
        // value it reads is recipientName.
        if (destination == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            destination.writeToParcel(parcel, flags)
        }
        parcel.writeString(recipientName)
        parcel.writeString(recipientTextPhone)
        parcel.writeString(recipientVoicePhone)
        parcel.writeString(recipientNotes)
        parcel.writeInt(recipientMetadata.size)
        recipientMetadata.forEach { item ->
            item.writeToParcel(parcel, flags)
        }
        parcel.writeInt(minimumAge)
        parcel.writeInt(if (isNotesRequired) 1 else 0)
        parcel.writeInt(if (isPhotoRequired) 1 else 0)
        parcel.writeInt(if (isSignatureRequired) 1 else 0)
        parcel.writeInt(if (isSelfAssignable) 1 else 0)
        parcel.writeLong(timeLastModified)
        parcel.writeLong(timeCreated)
        parcel.writeInt(metadata.size)
        metadata.forEach { item ->
            item.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (hasRecipientSignature) 1 else 0)
        // This list is read back with createStringArrayList.
        parcel.writeStringList(dependencies)
    }

    class Creator : Parcelable.Creator<Task> {
        override fun createFromParcel(parcel: Parcel): Task {
            // Kotlin evaluates constructor arguments left to right, so this positional list
            // mirrors the write order. The !! on id and shortId throws if the parcel held null
            // there.
            return Task(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0, //read boolean
                parcel.readInt() != 0, // read boolean
                parcel.readInt() != 0, // read boolean
                parcel.readInt() != 0, // read boolean
                parcel.readLong(),
                parcel.readLong(),
                parcel.readFloat(),
                MutableList(parcel.readInt()) { RequiredBarcode.CREATOR.createFromParcel(parcel) },
                if (parcel.readInt() == 0) null else Destination.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                MutableList(parcel.readInt()) { TaskMetadata.CREATOR.createFromParcel(parcel) },
                parcel.readInt(),
                parcel.readInt() != 0, // read boolean
                parcel.readInt() != 0, // read boolean
                parcel.readInt() != 0, // read boolean
                parcel.readInt() != 0, // read boolean
                parcel.readLong(),
                parcel.readLong(),
                MutableList(parcel.readInt()) { TaskMetadata.CREATOR.createFromParcel(parcel) },
                parcel.readInt() != 0, // read boolean
                parcel.createStringArrayList() as List<String>
            )
        }

        /**
         * Android calls this when it unparcels arrays of Task.
         */
        override fun newArray(size: Int): Array<Task?> {
            return arrayOfNulls(size)
        }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Task> = Creator()
    }
}
