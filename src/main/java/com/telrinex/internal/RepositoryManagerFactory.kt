package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the repository manager
 */
internal object RepositoryManagerFactory : Function2<Scope, ParametersHolder, RepositoryManager> {

    /**
     * Called at most once per container, since the module registers it as a single.
     */
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): RepositoryManager = RepositoryManager(
        scope.get()
    )
}
