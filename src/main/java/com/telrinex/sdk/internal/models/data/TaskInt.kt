/*
 * Models a task record whose properties can be replaced one at a time by name, with nested value
 * types for overrides, barcodes, communication settings and requirements. updateField finds
 * TaskInt's declared Java field by reflection. Metadata, requirements and barcodes values arrive
 * as generic lists or maps, so Gson writes them back to JSON and reads them into the typed
 * classes.
 */
package com.telrinex.sdk.internal.models.data

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken

/**
 * Only id must be supplied; string fields start as "unknown", times and quantity at zero.
 */
data class TaskInt(
        var id: String,
        var shortId: String = "unknown",
        var organization: String = "unknown",
        var notes: String? = null,
        var pickupTask: Boolean = false,
        var scanOnlyRequiredBarcodes: Boolean = false,
        var isActive: Boolean = false,
        var isFulfilled: Boolean = false,
        var isSelfAssignable: Boolean = false,
        var hasRecipientSignature: Boolean = false,
        var completeAfter: Long = 0L,
        var completeBefore: Long = 0L,
        var executor: String? = null,
        var timeCreated: Long = 0L,
        var timeLastModified: Long = 0L,
        var quantity: Double = 0.0,
        var metadata: List<MetadataInt>? = null,
        var dependencies: List<String> = listOf(),
        var requirements: Requirements? = null,
        var recipients: List<RecipientInt>? = null,
        var destination: DestinationInt? = null,
        var recipientsIds: ArrayList<String>? = null,
        var destinationId: String? = null,
        var overrides: TaskOverrides? = null,
        var commConfig: CommConfig? = null,
        var barcodes: BarcodesContainer? = null
)
{
    data class TaskOverrides (
            var recipientName: String?,
            var recipientNotes: String?
    )

    /**
     * Holds the barcodes a task requires beside those captured for it.
     */
    data class BarcodesContainer(
            var required: List<BarcodeRequiredInt>?,
            var captured: List<BarcodeInt>?
    )

    /**
     * The two numbers have no defaults, so Kotlin callers must pass them.
     */
    data class CommConfig(
            var doProxy: Boolean = false,
            var textNumber: String?,
            var voiceNumber: String?
    )

    data class Requirements (
            var signature: Boolean = false,
            var photo: Boolean = false,
            var notes: Boolean = false,
            var minimumAge: Int = 0
    )

    // Sets a field by name; object-valued fields are re-parsed through JSON, and "[]" clears them
    @Throws(Exception::class)
    fun updateField(field: String, value: Any?){
        /**
         * A name matching no declared field makes getDeclaredField throw NoSuchFieldException. In
         * the else branch the value is stored as given, so it must already fit the field's Java
         * type.
         */
        when(field){
            "metadata" -> TaskInt::class.java.getDeclaredField(field)[this] = Gson().fromJson<List<MetadataInt>>(Gson().toJson(value, ArrayList::class.java), object : TypeToken<ArrayList<MetadataInt>?>() {}.type)
            "requirements" ->  when {
                // An empty list, whose toString is "[]", clears the requirements instead of being
                // parsed.
                value.toString() == "[]" -> TaskInt::class.java.getDeclaredField(field)[this] = null
                else ->  TaskInt::class.java.getDeclaredField(field)[this] = Gson().fromJson(Gson().toJson(value, LinkedTreeMap::class.java), Requirements::class.java)
            }
            "barcodes" ->  when {
                // An empty list clears the barcodes; any other value is written as a map and read
                // back as a BarcodesContainer.
                value.toString() == "[]" -> TaskInt::class.java.getDeclaredField(field)[this] = null
                else ->  TaskInt::class.java.getDeclaredField(field)[this] = Gson().fromJson(Gson().toJson(value, LinkedHashMap::class.java), BarcodesContainer::class.java)
            }
            else -> TaskInt::class.java.getDeclaredField(field)[this] = value
        }
    }
}
