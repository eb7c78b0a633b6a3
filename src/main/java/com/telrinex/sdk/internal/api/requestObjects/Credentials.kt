/*
 * Request body pairing a phone number with an optional password and locale.
 */
package com.telrinex.sdk.internal.api.requestObjects

import java.util.Locale

internal data class Credentials(
    val phone: String,
    val password: String = "",
    val locale: String = Locale.getDefault().toString()
)
