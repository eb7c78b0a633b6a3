/*
 * Immutable identity document record whose fields are all private, so only this class can read
 * them, though generated equality and toString still use them.
 */
package com.telrinex.sdk.internal.models.data

data class IdentityInt(
    private val inputMethod: String,
    private val documentType: String?,
    private val documentId: String?,
    private val issuingCountry: String?,
    private val dob: Long,
    private val dateIssued: Long,
    private val expirationDate: Long,
    private val firstName: String?,
    private val lastName: String?,
    private val middleName: String?,
    private val failedScanCount: Int,
)
