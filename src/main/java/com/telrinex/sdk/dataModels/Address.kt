/*
 * Holds a postal address in which every part may be null, and passes it between Android components
 * as a Parcelable. The eight strings are written and read back in one fixed order, so the writer
 * and the reader must change together.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class Address(
        val name: String?,
        val apartment: String?,
        val number: String?,
        val street: String?,
        val country: String?,
        val city: String?,
        val state: String?,
        val postalCode: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null field is written as a null string, so missing parts survive the round trip.
        parcel.writeString(name)
        parcel.writeString(apartment)
        parcel.writeString(number)
        parcel.writeString(street)
        parcel.writeString(country)
        parcel.writeString(city)
        parcel.writeString(state)
        parcel.writeString(postalCode)
    }

    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            // Reads are positional, with each call taking the next string, so reordering either
            // side swaps fields without any error.
            return Address(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }
    }
}
