package com.pelrovo.onfleetsdk

import com.telrinex.sdk.managers.SessionManager

internal class InitializeAction {

    // accepts every pending account invitation as it arrives
    suspend operator fun invoke() {
        // Suspends the caller until the accounts flow ends or is cancelled.
        SessionManager.instance.accountsFlow.collect(AccountsCollector)
    }

}
