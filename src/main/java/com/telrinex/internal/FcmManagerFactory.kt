/*
 * Builds an FcmManager from five positional scope lookups, each typed by the constructor parameter
 * in the same position, so they resolve in parameter order.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the FCM manager
 */
internal object FcmManagerFactory : Function2<Scope, ParametersHolder, FcmManager> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): FcmManager = FcmManager(scope.get(),
                                scope.get(),
                                scope.get(),
                                scope.get(),
                                scope.get())
}
