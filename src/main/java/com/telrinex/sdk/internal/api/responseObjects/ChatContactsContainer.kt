/*
 * Container holding a list of chat contacts.
 */
package com.telrinex.sdk.internal.api.responseObjects

import com.telrinex.sdk.internal.unreleasedInterfaces.ChatContact

data class ChatContactsContainer(val contacts: List<ChatContact>)
