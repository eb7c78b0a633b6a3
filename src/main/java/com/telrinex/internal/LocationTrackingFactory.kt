package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds LocationTracking from eight scope lookups, including both locationTrackingHelper and
 * locationTrackingRepository; any unregistered type makes construction throw.
 */
internal val LocationTrackingFactory: Function2<Scope, ParametersHolder, LocationTracking> = { scope: Scope,
                                                                                               _: ParametersHolder ->
    LocationTracking(applicationContext = scope.get(),
        tasksRepository = scope.get(),
        driverRepository = scope.get(),
        sdkSharedPreferences = scope.get(),
        locationTrackingHelper = scope.get(),
        coroutineAppScope = scope.get(),
        locationTrackingRepository = scope.get(),
        batteryStatusManager = scope.get())
}
