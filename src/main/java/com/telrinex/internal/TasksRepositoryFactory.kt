/*
 * Builds a TasksRepository from three named scope lookups, each resolved by the type of the
 * parameter it fills and evaluated in the order written.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TasksRepositoryFactory : Function2<Scope, ParametersHolder, TasksRepository> {

    override fun invoke(scope: Scope, args: ParametersHolder): TasksRepository {
        return TasksRepository(
            coroutinesDispatcherIO = scope.get(),
            api = scope.get(),
            tasksCache = scope.get(),
        )
    }
}
