package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the core manager
 */
internal object CoreManagerImplFactory :
    Function2<Scope, ParametersHolder, CoreManagerImpl> {
    /**
     * Registered under the concrete CoreManagerImpl type and bound to CoreManager as well.
     */
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): CoreManagerImpl = CoreManagerImpl(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
    )
}
