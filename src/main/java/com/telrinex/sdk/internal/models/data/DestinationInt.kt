/*
 * Mutable destination record whose properties updateField sets by name through Java reflection,
 * converting untyped input for the list-typed fields.
 */
package com.telrinex.sdk.internal.models.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

data class DestinationInt(
    var id: String,
    var notes: String? = null,
    var organization: String = "unknown",
    var googlePlaceId: String? = null,
    var location: List<Double>? = null,
    var address: AddressInt? = null,
    var metadata: List<MetadataInt>? = null,
    var wasGeocoded: Boolean = false,
    var useGPS: Boolean = false,
    var createdByLocation: Boolean = false,
    var timeCreated: Long = 0L,
    var timeLastModified: Long = 0L
) {
    fun updateField(field: String, value: Any?) {

        if(field == "metadata") {
            // Gson serializes the value to JSON and parses it back, so a list of maps becomes an
            // ArrayList of MetadataInt.
            DestinationInt::class.java.getDeclaredField(field).set(this, Gson().fromJson(Gson().toJson(value, ArrayList<HashMap<String, Any>>()::class.java), object : TypeToken<ArrayList<MetadataInt>>() {}.type))
        }
        else if(field == "location") {
            // The same JSON round trip converts the value into an ArrayList of Double.
            DestinationInt::class.java.getDeclaredField(field).set(this, Gson().fromJson(Gson().toJson(value, doubleArrayOf()::class.java), object : TypeToken<ArrayList<Double>>() {}.type))
        }
        else {
            // Any other value is stored as given; a name with no declared field makes
            // getDeclaredField throw NoSuchFieldException.
            DestinationInt::class.java.getDeclaredField(field).set(this, value)
        }
    }
}
