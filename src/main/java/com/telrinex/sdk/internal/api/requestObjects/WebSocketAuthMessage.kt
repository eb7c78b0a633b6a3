/*
 * A WebSocketMessage subtype that carries only an integer error value.
 */
package com.telrinex.sdk.internal.api.requestObjects

public data class WebSocketAuthMessage(
    val error: Int,
) : WebSocketMessage()
