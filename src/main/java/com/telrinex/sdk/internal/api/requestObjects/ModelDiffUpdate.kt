/*
 * Pairs an id, type and collection with a mutable map of nullable values.
 */
package com.telrinex.sdk.internal.api.requestObjects

data class ModelDiffUpdate(val id: String, val type: String, val collection: String, val data: MutableMap<String, Any?>)
