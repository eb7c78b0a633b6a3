/*
 * Base type giving each WebSocket message an optional channel and type, both null unless a
 * subclass passes them.
 */
package com.telrinex.sdk.internal.api.requestObjects

open class WebSocketMessage(val channel: String? = null, val type: String? = null)
