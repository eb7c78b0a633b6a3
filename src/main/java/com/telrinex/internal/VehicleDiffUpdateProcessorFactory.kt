/*
 * Builds the VehicleDiffUpdateProcessor that DiffUpdateMessageProcessorFactory looks up by
 * explicit type, from one scope lookup typed by its parameter.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the vehicle diff update processor
 */
internal object VehicleDiffUpdateProcessorFactory : Function2<Scope, ParametersHolder, VehicleDiffUpdateProcessor> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): VehicleDiffUpdateProcessor = VehicleDiffUpdateProcessor(
        scope.get()
    )
}
