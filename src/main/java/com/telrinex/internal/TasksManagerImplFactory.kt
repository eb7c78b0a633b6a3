/*
 * Builds a TasksManagerImpl from thirteen scope lookups bound by parameter name. Koin resolves
 * them top to bottom, each by the type of the parameter it fills. A missing definition for any one
 * of them fails the whole creation. Reordering these lines changes only the lookup order.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val TasksManagerImplFactory: Function2<Scope, ParametersHolder, TasksManagerImpl> = { scope: Scope,
                                                                                         _: ParametersHolder ->
    TasksManagerImpl(context = scope.get(),
        api = scope.get(),
        intervalDataFetcher = scope.get(),
        sessionRepository = scope.get(),
        locationTracking = scope.get(),
        locationTrackingRepository = scope.get(),
        completedTasksRepository = scope.get(),
        tasksRepository = scope.get(),
        driverRepository = scope.get(),
        coroutinesDispatcherIO = scope.get(),
        internalToPublicMappers = scope.get(),
        publicToInternalMappers = scope.get(),
        sdkSharedPreferences = scope.get())
}
