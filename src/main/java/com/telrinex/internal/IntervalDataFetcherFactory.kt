package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds IntervalDataFetcher; connectivityProvider and sdkSharedPreferences must be resolvable in this
 * scope.
 */
internal val IntervalDataFetcherFactory: Function2<Scope, ParametersHolder, IntervalDataFetcher> = { scope, _ ->
    IntervalDataFetcher(driverRepository = scope.get(),
        coreDataRepository = scope.get(),
        sdkSharedPreferences = scope.get(),
        coroutineAppScope = scope.get(),
        connectivityProvider = scope.get())
}
