/*
 * Builds a DriverRepository from six lookups matched by parameter name, as a lambda value of the
 * same function type the object factories implement.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val DriverRepositoryFactory: Function2<Scope, ParametersHolder, DriverRepository> =
{ scope, _ ->
    DriverRepository(
        coroutinesDispatcherIO = scope.get(),
        api = scope.get(),
        sessionRepository = scope.get(),
        tasksRepository = scope.get(),
        driverCache = scope.get(),
        driverDiffHelper = scope.get()
    )
}
