/*
 * Builds a SessionManagerImpl from nine scope lookups bound by parameter name. Named arguments let
 * this order differ from the constructor's, and Kotlin still evaluates them top to bottom, each
 * resolved by parameter type.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val SessionManagerImplFactory: Function2<Scope, ParametersHolder, SessionManagerImpl> =
{ scope: Scope, _: ParametersHolder ->
    SessionManagerImpl(
        context = scope.get(),
        componentsInitializer = scope.get(),
        componentInitializerCache = scope.get(),
        sessionRepository = scope.get(),
        organizationRepository = scope.get(),
        driverRepository = scope.get(),
        coroutinesDispatcherIO = scope.get(),
        coroutineAppScope = scope.get(),
        internalToPublicMappers = scope.get()
    )
}
