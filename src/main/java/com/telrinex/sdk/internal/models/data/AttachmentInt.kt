/*
 * Internal attachment record built from the public Attachment, with an optional status.
 */
package com.telrinex.sdk.internal.models.data

data class AttachmentInt(val attachmentId: String, val attachmentType: String, val status: String?)
