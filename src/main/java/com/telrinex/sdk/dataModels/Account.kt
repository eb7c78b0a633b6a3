/*
 * Holds one organization membership and its status, and carries it across Android process
 * boundaries as a Parcelable. writeToParcel writes the four fields as strings in a fixed order,
 * and CREATOR reads them back in that same order. The status travels as its enum constant name.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class Account(
        val organizationId: String,
        val organizationName: String,
        val organizationImageUrl: String?,
        val accountStatus: AccountStatus
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(organizationId)
        parcel.writeString(organizationName)
        parcel.writeString(organizationImageUrl)
        parcel.writeString(accountStatus.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun isUnknown(): Boolean {
        return accountStatus == AccountStatus.UNKNOWN
    }

    fun isAccepted(): Boolean {
        return accountStatus == AccountStatus.ACCEPTED
    }

    /**
     * True only for INVITED; DECLINED matches none of the three status helpers.
     */
    fun isPending(): Boolean {
        return accountStatus == AccountStatus.INVITED
    }

    companion object CREATOR : Parcelable.Creator<Account> {
        override fun createFromParcel(parcel: Parcel): Account {
            // Reads in write order; the !! calls and valueOf throw if a required slot is null or
            // the status name matches no constant.
            return Account(parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    AccountStatus.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<Account?> {
            return arrayOfNulls(size)
        }
    }
}
