/*
 * Subscription request carrying an auth string, with default subscriptions, platform and version,
 * on channel "subscribe" with no type.
 */
package com.telrinex.sdk.internal.api.requestObjects

data class WebSocketSubscribe(
    val auth: String,
    val subscriptions: List<String> = listOf("sync", "ping", "admin"),
    val platform: String = "android",
    val version: String = "0.11.1"
) : WebSocketMessage("subscribe", null)
