/*
 * Builds a ComponentsInitializer from eighteen positional scope lookups. Each get takes its type
 * from the constructor parameter in the same position, so the lookups run in parameter order.
 * Every one of those types needs a Koin definition, or the whole creation fails.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the components initializer
 */
internal object ComponentsInitializerFactory : Function2<Scope, ParametersHolder, ComponentsInitializer> {

    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): ComponentsInitializer = ComponentsInitializer(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
