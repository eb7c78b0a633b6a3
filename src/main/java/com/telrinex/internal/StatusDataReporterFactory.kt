/*
 * Koin factory lambda constructing StatusDataReporter from four scope lookups, including context
 * and batteryStatusManager.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Parameters are ignored; an unregistered dependency throws.
 */
internal val StatusDataReporterFactory: Function2<Scope, ParametersHolder, StatusDataReporter> =
{ scope, _ ->
    StatusDataReporter(
        context = scope.get(),
        driverRepository = scope.get(),
        coroutineAppScope = scope.get(),
        batteryStatusManager = scope.get(),
    )
}
