package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

/**
 * A completed task data model.
 * @property id the task id
 * @property shortId the task shortId
 * @property destination the task [Destination]
 * @property capturedBarcodes the task [List]<[Barcode]>
 * @property attachments the task [List]<[Attachment]>
 * @property isSuccessfullyCompleted the task success or failure status
 * @property completionNotes the task completion notes
 * @property failureReason the task failure reason if failed
 * @property successReason the task success reason
 * @property completionTime the task completion time
 * @property startTime the task start time
 * @property computedDataAvailable the task availability of computedDistance and computedDuration
 * @property computedDistance the task computed distance
 * @property computedDuration the task computed duration
 * @property isPickupTask the task type
 * @property completeAfter the task completeAfter time
 * @property completeBefore the task completeBefore time
 * @property taskNotes the task notes
 * @property quantity the task quantity
 * @property requiredBarcodes the task [List]<[RequiredBarcode]>
 * @property isAgeVerified the task isAgeVerified flag
 * @property metadata the task [List]<[TaskMetadata]>
 * @property recipientName the task recipient name
 * @property recipientNotes the task recipient notes
 * @property recipientMetadata the task recipient [List]<[TaskMetadata]>
 */
data class CompletedTask(
    val id: String,
    val shortId: String,
    val destination: Destination,
    val capturedBarcodes: List<Barcode>,
    val attachments: List<Attachment>,
    val isSuccessfullyCompleted: Boolean,
    val completionNotes: String?,
    val failureReason: String?,
    val successReason: String?,
    val completionTime: Long,
    val startTime: Long,
    val computedDataAvailable: Boolean,
    val computedDistance: Double,
    val computedDuration: Double,
    val isPickupTask: Boolean,
    val completeAfter: Long,
    val completeBefore: Long,
    val taskNotes: String?,
    val quantity: Float,
    val requiredBarcodes: List<RequiredBarcode>,
    val isAgeVerified: Boolean,
    val metadata: List<TaskMetadata>,
    val recipientName: String?,
    val recipientNotes: String?,
    val recipientMetadata: List<TaskMetadata>
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes. id and shortId come from non-null properties,
     * so a null at those positions means the parcel does not match this layout, and the !! throws.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        Destination.CREATOR.createFromParcel(parcel),
        mutableListOf<Barcode>().apply {
            // Each list is stored as its element count followed by that many elements. A count of
            // 0 leaves the list empty.
            val capturedBarcodesSize = parcel.readInt()
            for (i in 0 until capturedBarcodesSize) {
                add(Barcode.CREATOR.createFromParcel(parcel))
            }
        },
        mutableListOf<Attachment>().apply {
            val attachmentsSize = parcel.readInt()
            for (i in 0 until attachmentsSize) {
                add(Attachment.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt() != 0,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readInt() != 0,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readFloat(),
        mutableListOf<RequiredBarcode>().apply {
            val requiredBarcodesSize = parcel.readInt()
            for (i in 0 until requiredBarcodesSize) {
                add(RequiredBarcode.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readInt() != 0,
        mutableListOf<TaskMetadata>().apply {
            val metadataSize = parcel.readInt()
            for (i in 0 until metadataSize) {
                add(TaskMetadata.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.readString(),
        parcel.readString(),
        mutableListOf<TaskMetadata>().apply {
            // recipientMetadata uses the same TaskMetadata creator as metadata. The two lists are
            // told apart only by position, after recipientName and recipientNotes.
            val recipientMetadataSize = parcel.readInt()
            for (i in 0 until recipientMetadataSize) {
                add(TaskMetadata.CREATOR.createFromParcel(parcel))
            }
        })

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor parameter order, and the private Parcel constructor reads
     * them back in exactly this sequence. Any added, removed or reordered field must change both
     * places together, or every later read lands on the wrong bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortId)
        destination.writeToParcel(parcel, flags)
        // The size must come before the elements so the reader knows how many to read. For
        // example, two barcodes write 2 and then two barcode records.
        capturedBarcodes.size.let { parcel.writeInt(it) }
        capturedBarcodes.forEach {
            it.writeToParcel(parcel, flags)
        }
        attachments.size.let { parcel.writeInt(it) }
        attachments.forEach {
            it.writeToParcel(parcel, flags)
        }
        // Booleans are stored as 1 or 0, and the reader treats any non-zero value as true.
        parcel.writeInt(if (isSuccessfullyCompleted) 1 else 0)
        parcel.writeString(completionNotes)
        parcel.writeString(failureReason)
        parcel.writeString(successReason)
        parcel.writeLong(completionTime)
        parcel.writeLong(startTime)
        parcel.writeInt(if (computedDataAvailable) 1 else 0)
        parcel.writeDouble(computedDistance)
        parcel.writeDouble(computedDuration)
        parcel.writeInt(if (isPickupTask) 1 else 0)
        parcel.writeLong(completeAfter)
        parcel.writeLong(completeBefore)
        parcel.writeString(taskNotes)
        parcel.writeFloat(quantity)
        requiredBarcodes.size.let { parcel.writeInt(it) }
        requiredBarcodes.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (isAgeVerified) 1 else 0)
        metadata.size.let { parcel.writeInt(it) }
        metadata.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(recipientName)
        parcel.writeString(recipientNotes)
        recipientMetadata.size.let { parcel.writeInt(it) }
        recipientMetadata.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, which this named
     * companion provides.
     */
    companion object CREATOR: Parcelable.Creator<CompletedTask> {
        override fun createFromParcel(parcel: Parcel): CompletedTask {
            return CompletedTask(parcel)
        }

        /**
         * Array slots start as null until the platform fills them.
         */
        override fun newArray(size: Int): Array<CompletedTask?> {
            return arrayOfNulls(size)
        }
    }
}
