/*
 * Builds PublicToInternalMappers for Koin, passing it one dependency that the scope resolves by
 * type.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.models.PublicToInternalMappers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * As an object, one stateless instance serves every resolution.
 */
object PublicToInternalMappersFactory : Function2<Scope, ParametersHolder, PublicToInternalMappers> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): PublicToInternalMappers = PublicToInternalMappers(
        scope.get()
    )
}
