/*
 * Accepts each pending account invitation in every emitted account list, skipping non-pending
 * accounts; an empty list does nothing.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.Account
import com.telrinex.sdk.managers.SessionManager

import kotlinx.coroutines.flow.FlowCollector

internal object AccountsCollector : FlowCollector<List<Account>> {

    override suspend fun emit(value: List<Account>) {
        value.forEach { if (it.isPending()) SessionManager.instance.respondToInvitation(it, true) }
    }

}
