/*
 * Builds a LocalSessionStore for Koin from one scope lookup typed by its constructor parameter.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LocalSessionStoreFactory : Function2<Scope, ParametersHolder, LocalSessionStore> {

    override fun invoke(scope: Scope, args: ParametersHolder): LocalSessionStore {
        return LocalSessionStore(scope.get())
    }
}
