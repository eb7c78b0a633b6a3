/*
 * Holds a chat contact's ID, organization, type, name and last-seen time, and flattens it into a
 * Parcel. writeToParcel writes the fields in a fixed order, and ParcelCreator reads them back in
 * that same order to rebuild the contact.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

import android.os.Parcel
import android.os.Parcelable

/** A chat contact. */
data class ChatContact(

    /** Contact ID. */
    val id: String,

    /** Organization ID. */
    val organization: String?,

    /** Contact type. */
    val type: String?,

    /** Contact name. */
    val name: String?,

    /** Time the contact was last seen. */
    val timeLastSeen: Long = 0L
) : Parcelable {
    /** Whether the contact's type starts with "admin-". */
    val isAdmin: Boolean
        get() = type?.indexOf("admin-") == 0

    override fun describeContents() = 0

    /**
     * Fields must be written in exactly the order createFromParcel reads them, or the rebuilt
     * contact gets mixed-up values.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeString(id)
            writeString(organization)
            writeString(type)
            writeString(name)
            writeLong(timeLastSeen)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is how Android finds a Parcelable's
         * creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ChatContact> = ParcelCreator()
    }

    internal class ParcelCreator : Parcelable.Creator<ChatContact> {
        override fun createFromParcel(parcel: Parcel): ChatContact {
            return with(parcel) {
                // The !! on id throws if the parcel holds a null string in that slot.
                ChatContact(
                    id = readString()!!,
                    organization = readString(),
                    type = readString(),
                    name = readString(),
                    timeLastSeen = readLong()
                )
            }
        }

        override fun newArray(size: Int): Array<ChatContact?> {
            return arrayOfNulls(size)
        }
    }
}
