package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * DriverCache depends only on coroutineAppScope, resolved from the Koin scope.
 */
internal val DriverCacheFactory: Function2<Scope, ParametersHolder, DriverCache> = { scope, _ ->
    DriverCache(coroutineAppScope = scope.get())
}
