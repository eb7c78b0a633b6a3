/*
 * Builds the WorkerDiffUpdateProcessor that DiffUpdateMessageProcessorFactory requests by explicit
 * type, from two lookups typed by constructor parameter.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the worker diff update processor
 */
internal object WorkerDiffUpdateProcessorFactory : Function2<Scope, ParametersHolder, WorkerDiffUpdateProcessor> {
    override fun invoke(scope: Scope, args: ParametersHolder): WorkerDiffUpdateProcessor = WorkerDiffUpdateProcessor(
        scope.get(),
        scope.get()
    )
}
