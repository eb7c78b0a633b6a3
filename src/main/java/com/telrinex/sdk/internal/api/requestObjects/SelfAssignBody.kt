/*
 * Request body that wraps a single list of task strings, which may be empty.
 */
package com.telrinex.sdk.internal.api.requestObjects

data class SelfAssignBody(val tasks: List<String>)
