/*
 * Builds SdkSettings from one dependency, resolved from the Koin scope by its constructor
 * parameter's type.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the SDK settings
 */
internal object SdkSettingsFactory : Function2<Scope, ParametersHolder, SdkSettings> {
    override fun invoke(scope: Scope, args: ParametersHolder): SdkSettings = SdkSettings(
        scope.get()
    )
}
