package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for initializing battery status manager
 */
internal object BatteryStatusManagerFactory : Function2<Scope, ParametersHolder, BatteryStatusManager> {
    /**
     * Builds one BatteryStatusManager per container.
     */
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): BatteryStatusManager = BatteryStatusManager(
        scope.get(),
        scope.get()
    )
}
