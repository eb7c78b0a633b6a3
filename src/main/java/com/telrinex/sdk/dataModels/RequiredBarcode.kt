/*
 * Holds a nullable barcode string and a completion-blocking flag, and makes the pair Parcelable.
 * writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class RequiredBarcode(val data: String?, val shouldBlockCompletion: Boolean):Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(data)
        // Parcel has no boolean writer here, so the flag is stored as 1 or 0.
        parcel.writeInt(if (shouldBlockCompletion) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RequiredBarcode> {
        override fun createFromParcel(parcel: Parcel): RequiredBarcode {
            // Reads mirror the write order: the string first, then the int. Any nonzero int
            // becomes true.
            return RequiredBarcode(
                parcel.readString(),
                parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<RequiredBarcode?> {
            return arrayOfNulls(size)
        }
    }


}
