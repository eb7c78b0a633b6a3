package com.telrinex.sdk.dataModels

import android.os.Parcel
import android.os.Parcelable

/**
 * Object holding the data associated with the suggested task completion reasons that are presented
 * to the driver during the task completion flow when the driver uses the app
 * to completes a task with failure.
 *
 * @param id The reason ID
 * @param name The reason's name
 * @param displayText The reason as it is displayed to the driver
 * @param requiresNotes If completion notes are required while updating this task with this reason
 */
data class TaskCompletionReason(
  val id: String,
  val name: String?,
  val displayText: String,
  val requiresNotes: Boolean
) : Parcelable {
  override fun describeContents(): Int { return 0 }

  /**
   * Field order must match Creator.createFromParcel exactly: id, name, displayText, then
   * requiresNotes as 1 or 0.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.apply {
      writeString(id)
      writeString(name)
      writeString(displayText)
      writeInt(if (requiresNotes) 1 else 0)
    }
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<TaskCompletionReason> = Creator()
  }

  class Creator : Parcelable.Creator<TaskCompletionReason> {
    override fun createFromParcel(parcel: Parcel): TaskCompletionReason {
      return parcel.run {
        TaskCompletionReason(
          readString()!!,
          readString(),
          readString()!!,
          readInt() != 0
        )
      }
    }

    override fun newArray(size: Int): Array<TaskCompletionReason?> {
      return arrayOfNulls(size)
    }
  }
}
