/*
 * Builds a CompletedTasksRepository from five scope lookups, each resolved by parameter type; any
 * type without a definition makes creation fail.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CompletedTasksRepositoryFactory : Function2<Scope, ParametersHolder,CompletedTasksRepository> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): CompletedTasksRepository = CompletedTasksRepository(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
