/*
 * Builds a DiffUpdateMessageProcessor from seven scope lookups. The first two take their types
 * from the constructor. The last five name their types, and each of those five is a processor that
 * another factory here builds from a single lookup.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the diff update message processor
 */
internal object DiffUpdateMessageProcessorFactory : Function2<Scope, ParametersHolder, DiffUpdateMessageProcessor> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): DiffUpdateMessageProcessor = DiffUpdateMessageProcessor(
        scope.get(),
        scope.get(),
        scope.get<DestinationDiffUpdateProcessor>(),
        scope.get<RecipientDiffUpdateProcessor>(),
        scope.get<TaskDiffUpdateProcessor>(),
        scope.get<VehicleDiffUpdateProcessor>(),
        scope.get<WorkerDiffUpdateProcessor>())
}
