/*
 * Holds a scanned barcode's symbology and payload, with an optional location and timestamp, and
 * writes itself to an Android Parcel. writeToParcel and createFromParcel must keep the same order:
 * two strings, a flag int, then for each nullable field a presence int and its values. Equality
 * and hashing use only data, so two scans of the same payload are equal whatever their symbology,
 * location or time.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import java.util.Date

/**
 * The default location and time are taken at construction, while createFromParcel passes every
 * value explicitly, so a rebuilt Barcode keeps the written values, null included.
 */
data class Barcode(
    val symbology: String,
    val data: String,
    val wasRequested: Boolean,
    // Defaults to [longitude, latitude] of the last known location, if any
    val location: List<Double>? = PrivateSDKManager
        .instance.lastKnownLocation?.let { listOf(it.longitude, it.latitude) },
    val time: Long? = Date().time
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(symbology)
        parcel.writeString(data)
        parcel.writeInt(if (wasRequested) 1 else 0)
        // A present location writes 1, the count, then each double; [-0.12, 51.5] writes 1, 2,
        // -0.12, 51.5.
        location.let { locationToWrite ->
            if (locationToWrite == null) parcel.writeInt(0) else locationToWrite.run {
                parcel.writeInt(1)
                parcel.writeInt(locationToWrite.size)
                locationToWrite.forEach { parcel.writeDouble(it) }
            }
        }
        time.let { timeToWrite ->
            if (timeToWrite == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeLong(timeToWrite)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Barcode> {
        override fun createFromParcel(parcel: Parcel): Barcode {
            return Barcode(
                symbology = parcel.readString()!!,
                data = parcel.readString()!!,
                wasRequested = parcel.readInt() != 0,
                location = if (parcel.readInt() == 0) null else parcel.run {
                    // Reads the count first, then that many doubles.
                    List(readInt()) { readDouble() }
                },
                time = if (parcel.readInt() == 0) null else parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<Barcode?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other is Barcode) {
            return data == other.data
        }
        return false
    }

    override fun hashCode(): Int {
        return data.hashCode()
    }
}
