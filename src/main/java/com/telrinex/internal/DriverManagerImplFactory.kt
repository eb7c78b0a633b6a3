/*
 * Builds a DriverManagerImpl from six positional scope lookups, each typed by the constructor
 * parameter in its place; all six need a definition.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the driver manager
 */
internal object DriverManagerImplFactory :
    Function2<Scope, ParametersHolder, DriverManagerImpl> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): DriverManagerImpl = DriverManagerImpl(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
