/*
 * A name–value pair that travels through a Parcel as two strings, written and read back in the
 * same order, name first.
 */
package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

data class TaskMetadata(val name: String, val value: String):Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskMetadata> {
        override fun createFromParcel(parcel: Parcel): TaskMetadata {
            // Both reads use !!, so a parcel holding null in either slot throws a
            // NullPointerException here.
            return TaskMetadata(
                parcel.readString()!!,
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<TaskMetadata?> {
            return arrayOfNulls(size)
        }
    }
}
