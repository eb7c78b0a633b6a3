/*
 * Wraps an SDKErrorType with an optional description and an optional ResolvableApiException, and
 * makes the error Parcelable. writeToParcel stores the type by its enum name, then the
 * description, then the exception as a Serializable. CREATOR reads them back in that same order.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ResolvableApiException

data class SDKError(
    val type: SDKErrorType,
    val description: String? = null,
    val resolvableApiException: ResolvableApiException? = null
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the constant's name is stored, so renaming an SDKErrorType constant would break
        // parcels written under the old name.
        parcel.writeString(type.name)
        parcel.writeString(description)
        // ResolvableApiException is a Throwable, which makes it Serializable, and a null value is
        // written as null.
        parcel.writeSerializable(resolvableApiException)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SDKError> {
        override fun createFromParcel(parcel: Parcel): SDKError {
            return SDKError(
                SDKErrorType.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readSerializable() as ResolvableApiException?)
        }

        override fun newArray(size: Int): Array<SDKError?> {
            return arrayOfNulls(size)
        }
    }
}
