/*
 * Named, typed metadata entry holding a value of any type plus visibility tags.
 */
package com.telrinex.sdk.internal.models.data

data class MetadataInt(
    val name: String?,
    val type: String?,
    val visibility: List<String>,
    val value: Any?,
    val subtype: String?,
)
