/*
 * Koin factory lambda building LocationTrackingFacade from the scope's
 * locationTrackingCacheManager.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Throws if that dependency is unregistered.
 */
internal val LocationTrackingFacadeFactory: Function2<Scope, ParametersHolder, LocationTrackingFacade> =
{ scope, _ ->
    LocationTrackingFacade(
        locationTrackingCacheManager = scope.get(),
    )
}
