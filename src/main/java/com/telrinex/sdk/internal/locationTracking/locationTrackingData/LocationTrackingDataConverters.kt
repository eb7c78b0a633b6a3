/*
 * Room type converters that store a LocationTrackingModel column as JSON text with Gson and turn
 * that text back into the model when rows are read.
 */
package com.telrinex.sdk.internal.locationTracking.locationTrackingData

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.telrinex.sdk.internal.unreleasedInterfaces.LocationTrackingModel

/**
 * Object which purpose is to serialize from/to json
 */
internal object LocationTrackingDataConverters {

    @TypeConverter
    fun fromLocationTrackingModel(locationTrackingModel: LocationTrackingModel?): String {
        // Gson writes a null model as the JSON text null.
        return Gson().toJson(locationTrackingModel)
    }

    @TypeConverter
    fun fromStringLocationTrackingModel(value: String?): LocationTrackingModel {
        return Gson().fromJson(value, LocationTrackingModel::class.java)
    }
}
