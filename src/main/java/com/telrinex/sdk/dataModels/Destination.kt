/*
 * Holds one stop's notes, coordinates, address, flags, metadata list and place id, and lets
 * Android pass it between components through a Parcel. writeToParcel writes the fields in a fixed
 * order, and Creator.createFromParcel reads them back in exactly that order, so both methods must
 * always change together or every later field is read misaligned.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class Destination(
    val notes: String?,
    val latitude: Double?,
    val longitude: Double?,
    val address: Address?,
    @Deprecated("use useGPS instead")
    val isGeocoded: Boolean,
    val useGPS: Boolean,
    val metadata: List<TaskMetadata>,
    val googlePlaceId: String?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Destination> = Creator()
    }

    class Creator : Parcelable.Creator<Destination> {
        override fun createFromParcel(parcel: Parcel): Destination {
            return Destination(
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else Address.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                ArrayList<TaskMetadata>().apply {
                    // The count written by writeToParcel says how many TaskMetadata entries to
                    // read, so a count of zero yields an empty list.
                    repeat(parcel.readInt()) {
                        add(TaskMetadata.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Destination?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(notes)
        if (latitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(latitude)
        }
        if (longitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(longitude)
        }
        if (address == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            address.writeToParcel(parcel, flags)
        }

        // Booleans go out as ints 1 or 0, matching the readInt() != 0 checks in createFromParcel.
        parcel.writeInt(if (isGeocoded) 1 else 0)
        parcel.writeInt(if (useGPS) 1 else 0)
        parcel.writeInt(metadata.size)
        metadata.forEach {
            it.writeToParcel(parcel, flags)
        }
        parcel.writeString(googlePlaceId)
    }
}
