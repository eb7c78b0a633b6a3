/*
 * Converts the cached core models to and from JSON text with Gson, so that Room can store each
 * nested value in one text column. Each model has a writer, which serializes its value, and a
 * reader, which parses the text back. The list and map readers pass a TypeToken so that the
 * generic element types survive parsing. They also return an empty collection when the column
 * value is null.
 */
package com.telrinex.sdk.internal.repository.core.cache

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telrinex.sdk.internal.models.data.DestinationInt
import com.telrinex.sdk.internal.models.data.DriverInt
import com.telrinex.sdk.internal.models.data.OrganizationInt
import com.telrinex.sdk.internal.models.data.RecipientInt
import com.telrinex.sdk.internal.models.data.TaskInt

object CoreDataConverters {

    @TypeConverter
    fun fromOrganizationInt(organizationInt: OrganizationInt?): String {
        // A new Gson instance is built on every call, so no state is shared between conversions.
        val gson = Gson()
        return gson.toJson(organizationInt)
    }

    @TypeConverter
    fun fromOrganizationIntString(value: String?): OrganizationInt {
        val gson = Gson()
        return gson.fromJson<OrganizationInt>(value, OrganizationInt::class.java)
    }

    @TypeConverter
    fun fromTaskInt(tasks: List<TaskInt>?): String {
        val gson = Gson()
        return gson.toJson(tasks)
    }

    @TypeConverter
    fun fromTaskIntString(value: String?): List<TaskInt> {
        // A null column gives an empty list instead of a parse, so callers can iterate the tasks
        // without checking for null.
        if (value == null) {
            return emptyList<TaskInt>()
        }
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the full List<TaskInt> type, so Gson builds
        // TaskInt elements rather than generic maps.
        val listType = object : TypeToken<List<TaskInt>>() {}.type
        return gson.fromJson<List<TaskInt>>(value, listType)
    }

    @TypeConverter
    fun fromDriverInt(driverInt: DriverInt?): String {
        val gson = Gson()
        return gson.toJson(driverInt)
    }

    @TypeConverter
    fun fromDriverIntString(value: String?): DriverInt {
        val gson = Gson()
        return gson.fromJson<DriverInt>(value, DriverInt::class.java)
    }

    @TypeConverter
    fun fromRecipientInt(recipients: Map<String, RecipientInt>?): String {
        val gson = Gson()
        return gson.toJson(recipients)
    }

    @TypeConverter
    fun fromRecipientIntString(value: String?): Map<String, RecipientInt> {
        if (value == null) {
            // A null column gives an empty mutable HashMap, matching the non-null return type.
            return hashMapOf()
        }
        val gson = Gson()
        // The TypeToken keeps both the String key type and the RecipientInt value type for Gson.
        val mapType = object : TypeToken<Map<String, RecipientInt>>() {}.type
        return gson.fromJson<Map<String, RecipientInt>>(value, mapType)
    }

    @TypeConverter
    fun fromDestinationInt(destination: Map<String, DestinationInt>?): String {
        val gson = Gson()
        return gson.toJson(destination)
    }

    @TypeConverter
    fun fromDestinationIntString(value: String?): Map<String, DestinationInt> {
        if (value == null) {
            return hashMapOf()
        }
        val gson = Gson()
        // The same pattern as the recipients reader, for DestinationInt values keyed by String.
        val mapType = object : TypeToken<Map<String, DestinationInt>>() {}.type
        return gson.fromJson<Map<String, DestinationInt>>(value, mapType)
    }
}
