/*
 * A WebSocketMessage with nullable updates; commitTime is 0 unless a value is given.
 */
package com.telrinex.sdk.internal.api.requestObjects

public data class WebSocketDiffUpdateMessage(
    val commitTime: Long = 0L,
    val updates: List<ModelDiffUpdate>?
) : WebSocketMessage()
