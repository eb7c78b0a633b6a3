/*
 * Authentication response holding an optional array of auth info and a flag that defaults to
 * false. Because an array property would make the generated equality compare references, equals
 * and hashCode are written by hand so two responses match when their arrays have equal elements
 * and their flags agree.
 */
package com.telrinex.sdk.internal.api.responseObjects

import com.telrinex.sdk.internal.models.data.AuthInfoInt

data class AuthResponse(
        val authInfo: Array<AuthInfoInt>?,
        val canChangeTemporaryPassword: Boolean = false
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AuthResponse

        // Two null arrays count as equal, but one null and one non-null array make the responses
        // unequal.
        if (authInfo != null) {
            if (other.authInfo == null) return false
            if (!authInfo.contentEquals(other.authInfo)) return false
        } else if (other.authInfo != null) return false
        return canChangeTemporaryPassword == other.canChangeTemporaryPassword
    }

    override fun hashCode(): Int {
        // A null array hashes as 0, so with no auth info the result is just the flag's hash, which
        // keeps the hash consistent with equals.
        var result = authInfo?.contentHashCode() ?: 0
        result = 31 * result + canChangeTemporaryPassword.hashCode()
        return result
    }
}
