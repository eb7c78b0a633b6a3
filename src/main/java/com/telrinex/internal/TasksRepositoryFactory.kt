package com.telrinex.internal

import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TasksRepositoryFactory : Function2<Scope, ParametersHolder, TasksRepository> {

    override fun invoke(p1: Scope, p2: ParametersHolder): TasksRepository {
        // Named arguments resolve each of the three dependencies by type, so constructor parameter
        // order does not matter here.
        return TasksRepository(
            coroutinesDispatcherIO = p1.get(),
            api = p1.get(),
            tasksCache = p1.get(),
        )
    }
}
