/*
 * Room type converters that write a CTaskInt column as Gson JSON text and parse it back. They are
 * registered on the database through @TypeConverters.
 */
package com.telrinex.sdk.internal.repository.completedTasks.cache

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.telrinex.sdk.internal.models.data.CTaskInt

internal object CompletedTasksDataConverters {

    // Data converters
    @TypeConverter
    fun fromCompletedTask(cTask: CTaskInt?): String {
        val gson = Gson()
        return gson.toJson(cTask)
    }

    @TypeConverter
    fun fromString(value: String?): CTaskInt {
        return Gson().fromJson(value, CTaskInt::class.java)
    }

}
