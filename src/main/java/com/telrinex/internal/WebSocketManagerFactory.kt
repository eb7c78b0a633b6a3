/*
 * Builds a WebSocketManager from ten positional scope lookups plus the Koin property wsUrl. Only
 * the fourth lookup names its type, CoroutineScope. getProperty is called without a default, so
 * creation fails if wsUrl is not set.
 */
package com.telrinex.internal

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WebSocketManagerFactory : Function2<Scope, ParametersHolder, WebSocketManager> {

    override fun invoke(scope: Scope, args: ParametersHolder): WebSocketManager {
        return WebSocketManager(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get<CoroutineScope>(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            wsUrl = scope.getProperty<String>("wsUrl")
        )
    }
}
