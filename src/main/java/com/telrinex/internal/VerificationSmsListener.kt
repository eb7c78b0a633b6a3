/*
 * Suspending callbacks for a received verification code or a timeout.
 */
package com.telrinex.internal

internal interface VerificationSmsListener {
    suspend fun onCodeReceived(code: String)
    suspend fun onTimeout()
}
