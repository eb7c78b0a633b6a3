package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the task diff update processor
 */
internal object TaskDiffUpdateProcessorFactory : Function2<Scope, ParametersHolder, TaskDiffUpdateProcessor> {
    /**
     * Supplies the TaskDiffUpdateProcessor that DiffUpdateMessageProcessorFactory requests by explicit type.
     */
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): TaskDiffUpdateProcessor = TaskDiffUpdateProcessor(
        scope.get()
    )
}
