/*
 * Lambda definition building a LocationTrackingCache from three positional lookups typed by
 * constructor parameter.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val LocationTrackingCacheFactory: Function2<Scope, ParametersHolder, LocationTrackingCache> =
    { scope, _ ->
        LocationTrackingCache(scope.get(), scope.get(), scope.get())
}
