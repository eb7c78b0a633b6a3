/*
 * Builds an AnalyticsRepository for Koin from two scope lookups, each resolved by the type of its
 * constructor parameter.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AnalyticsRepositoryFactory : Function2<Scope, ParametersHolder, AnalyticsRepository> {
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): AnalyticsRepository = AnalyticsRepository(
        scope.get(),
        scope.get())
}
