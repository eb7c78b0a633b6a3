package com.telrinex.internal

import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TasksCacheFactory : Function2<Scope, ParametersHolder, TasksCache> {
    override fun invoke(p1: Scope, p2: ParametersHolder): TasksCache {
        // The explicit type argument pins resolution to the registered CoroutineScope definition.
        return TasksCache(p1.get<CoroutineScope>())
    }

}
