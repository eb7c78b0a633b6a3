/*
 * Wraps task location data as a message with channel "locations" and type "location".
 */
package com.telrinex.sdk.internal.api.requestObjects

data class WebSocketLocationContainer(val data: TaskLocationData): WebSocketMessage("locations", "location")
