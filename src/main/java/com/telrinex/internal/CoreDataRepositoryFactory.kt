/*
 * Builds a CoreDataRepository from six scope lookups bound by parameter name, so the order written
 * here sets only the order Koin resolves them in.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CoreDataRepositoryFactory : Function2<Scope, ParametersHolder, CoreDataRepository> {
    override fun invoke(scope: Scope, args: ParametersHolder): CoreDataRepository = CoreDataRepository(
        db = scope.get(),
        driverRepository = scope.get(),
        tasksRepository = scope.get(),
        sessionRepository = scope.get(),
        coroutineAppScope = scope.get(),
        organizationRepository = scope.get(),
    )
}
