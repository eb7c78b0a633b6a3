/*
 * Builds the DestinationDiffUpdateProcessor that DiffUpdateMessageProcessorFactory requests by
 * explicit type, from one dependency resolved by its parameter type.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the destination diff update processor
 */
internal object DestinationDiffUpdateProcessorFactory : Function2<Scope, ParametersHolder, DestinationDiffUpdateProcessor> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): DestinationDiffUpdateProcessor = DestinationDiffUpdateProcessor(
        scope.get()
    )
}
