/*
 * Holds a recipient's mutable fields and lets callers set any one of them by name through
 * reflection, turning loose metadata into typed MetadataInt objects first.
 */
package com.telrinex.sdk.internal.models.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

data class RecipientInt(
    var id: String,
    var name: String = "unknown",
    var phone: String = "unknown",
    var notes: String? = null,
    var organization: String = "unknown",
    var metadata: List<MetadataInt>? = null,
    var skipSMSNotifications: Boolean = false,
    var timeCreated: Long = 0,
    var timeLastModified: Long = 0
){
    /** Update a single field with the given value. */
    fun updateField(field: String, value: Any?) {
        if(field == "metadata"){
            // Serializing to JSON and parsing back turns a list of maps into
            // ArrayList<MetadataInt>, and a null value stays null.
            val metadataList: ArrayList<MetadataInt>? = Gson().fromJson(Gson().toJson(value, ArrayList::class.java),
                object : TypeToken<ArrayList<MetadataInt>?>() {}.getType())
            this::class.java.getDeclaredField(field).set(this, metadataList)
            return
        }
        this::class.java.getDeclaredField(field).set(this, value)
    }
}
