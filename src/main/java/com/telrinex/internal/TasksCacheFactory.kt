/*
 * Builds a TasksCache around the scope's CoroutineScope, which is requested by that explicit type
 * rather than inferred from the constructor.
 */
package com.telrinex.internal

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TasksCacheFactory : Function2<Scope, ParametersHolder, TasksCache> {
    override fun invoke(scope: Scope, args: ParametersHolder): TasksCache {
        return TasksCache(scope.get<CoroutineScope>())
    }

}
