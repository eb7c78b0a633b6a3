/*
 * An IOException that carries an integer error code, with the companion object naming four known
 * code values from 1000 to 1003.
 */
package com.telrinex.sdk.internal.models.exceptions

import java.io.IOException

class WebSocketInvalidAuthException (
    val errorCode: Int
) : IOException() {

    companion object {
        const val AuthErrorCodeAuthExpired1 = 1000
        const val AuthErrorCodeClientNotSupported = 1001
        const val AuthErrorCodeAuthExpired2 = 1002
        const val AuthErrorCodeShouldSuspendConnection = 1003
    }
}
