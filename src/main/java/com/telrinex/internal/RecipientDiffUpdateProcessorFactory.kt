package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the recipient diff update processor
 */
internal object RecipientDiffUpdateProcessorFactory : Function2<Scope, ParametersHolder, RecipientDiffUpdateProcessor> {

    /**
     * Builds the one RecipientDiffUpdateProcessor that DiffUpdateMessageProcessorFactory passes into
     * DiffUpdateMessageProcessor.
     */
    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): RecipientDiffUpdateProcessor = RecipientDiffUpdateProcessor(
        scope.get()
    )
}
