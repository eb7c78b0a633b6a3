/*
 * Mutable internal address model whose nullable fields can also be set by name at runtime through
 * reflection.
 */
package com.telrinex.sdk.internal.models.data

data class AddressInt(
        var name: String? = null,
        var apartment: String? = null,
        var number: String? = null,
        var street: String? = null,
        var country: String? = null,
        var city: String? = null,
        var state: String? = null,
        var postalCode: String? = null
) {
        // Sets the property with the given name via reflection
        fun updateField(field: String, value: Any?) {
                // An unknown name throws NoSuchFieldException, so field must match one of the
                // property names above exactly.
                val declaredField = AddressInt::class.java.getDeclaredField(field)
                declaredField.set(this, value)
        }
}
