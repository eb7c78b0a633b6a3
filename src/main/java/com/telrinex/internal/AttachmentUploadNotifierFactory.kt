/*
 * Builds an AttachmentUploadNotifier for Koin from one dependency, found in the scope by its
 * constructor parameter's type.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AttachmentUploadNotifierFactory : Function2<Scope, ParametersHolder, AttachmentUploadNotifier> {
    override fun invoke(scope: Scope, args: ParametersHolder): AttachmentUploadNotifier {
        return AttachmentUploadNotifier(scope.get())
    }
}
