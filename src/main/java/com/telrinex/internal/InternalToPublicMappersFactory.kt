/*
 * Builds InternalToPublicMappers for Koin from the scope's baseUrl property and two dependencies
 * that the scope resolves by type.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.models.InternalToPublicMappers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Its Function2 shape matches Koin's definition signature of a scope plus parameters.
 */
object InternalToPublicMappersFactory : Function2<Scope, ParametersHolder, InternalToPublicMappers> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): InternalToPublicMappers = InternalToPublicMappers(
        scope.getProperty("baseUrl"),
        scope.get(),
        scope.get()
    )
}
