/*
 * Fixed WebSocket message whose channel is "ping" and whose type is "pong".
 */
package com.telrinex.sdk.internal.api.requestObjects

class WebSocketPingMessage : WebSocketMessage("ping", "pong")
