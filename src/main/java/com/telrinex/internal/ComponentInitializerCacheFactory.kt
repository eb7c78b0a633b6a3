/*
 * Builds a ComponentInitializerCache for Koin from a single scope lookup, whose type Kotlin infers
 * from the constructor parameter.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the component initializer cache
 */
internal object ComponentInitializerCacheFactory : Function2<Scope, ParametersHolder, ComponentInitializerCache> {

    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): ComponentInitializerCache = ComponentInitializerCache(
        scope.get()
    )
}
