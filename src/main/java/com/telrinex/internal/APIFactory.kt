/*
 * Supplies a Koin factory lambda that constructs API with no dependencies.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.api.API
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both the scope and the parameters are ignored.
 */
internal val APIFactory: Function2<Scope, ParametersHolder, API> = { _: Scope,
                                                                     _: ParametersHolder,
    ->
    API()
}
