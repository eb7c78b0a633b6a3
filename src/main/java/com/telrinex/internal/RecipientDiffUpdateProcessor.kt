/*
 * Applies create, update and delete diff messages to recipients held by tasksRepository. For a
 * create, a new RecipientInt is built from the update id. For an update, the stored recipient is
 * looked up. Both paths go through applyUpdate, which prepares the data, applies the fields only
 * if isNewer accepts the incoming data against the recipient's timeLastModified, and reports
 * whether it did.
 */
package com.telrinex.internal

import com.telrinex.internal.DiffUpdateMessageProcessor.UpdateContainer
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.RecipientInt
import org.koin.core.annotation.Single

@Single
internal class RecipientDiffUpdateProcessor(
    private val tasksRepository: TasksRepository,
) : BaseUpdateProcessor() {

    /**
     * A newly created recipient is not yet stored, so a new recipient is built, the updates are applied to it
     * and only then it is saved.
     */
    override fun processCreate(modelUpdateContainer: UpdateContainer): Boolean {
        return applyUpdate(modelUpdateContainer, RecipientInt(modelUpdateContainer.update.id))
    }

    /**
     * Returns true whether or not a recipient with that id was stored.
     */
    override fun processDelete(modelUpdateContainer: UpdateContainer): Boolean {
        tasksRepository.removeRecipient(modelUpdateContainer.update.id)
        return true
    }

    override fun processUpdate(modelUpdateContainer: UpdateContainer): Boolean {
        return applyUpdate(modelUpdateContainer, null)
    }

    private fun applyUpdate(
        modelUpdateContainer: UpdateContainer,
        createdRecipient: RecipientInt?
    ): Boolean {
        // A non-null createdRecipient marks the create path; null means the recipient must already
        // be in the repository.
        val recipient = createdRecipient
            ?: tasksRepository.getRecipient(modelUpdateContainer.update.id)
        if (recipient == null) {
            TelrinexLogger.getInstance().e(TAG, "processUpdateMessage recipient is null")
            return false
        }
        // A failure here is only logged; field updates still proceed with the data as it is.
        try {
            prepareData(modelUpdateContainer.update.data)
        } catch (ex: Exception) {
            TelrinexLogger.getInstance().w(TAG, "Not able to prepare update data: ${ex.localizedMessage}")
        }
        return if (isNewer(modelUpdateContainer.update.data, recipient.timeLastModified)) {
            TelrinexLogger.getInstance()
                .d(TAG, "'timeLastModified' is greater than existing, applying update")
            // Fields are set one at a time; a failing field is logged and skipped, the rest are
            // still applied, and the result stays true.
            modelUpdateContainer.update.data.forEach { (key, value) ->
                try {
                    recipient.updateField(key, value)
                    TelrinexLogger.getInstance().d(TAG, "Updated field '$key' with value: '$value'")
                } catch (e: Exception) {
                    TelrinexLogger.getInstance()
                        .d(
                            TAG,
                            "Not able to update field '$key' with value: '$value' exception: $e",
                        )
                }
            }
            // Only a newly built recipient is added; on the update path the recipient returned by
            // getRecipient is not re-added here.
            createdRecipient?.let {
                tasksRepository.addRecipient(recipient)
            }
            true
        } else {
            TelrinexLogger.getInstance()
                .e(TAG, "'timeLastModified' is lesser than existing, skipping the update")
            // Nothing is changed in this case; on the create path nothing is stored.
            false
        }
    }

    companion object {
        private const val TAG = "SDK:RecipientDiffUpdateProcessor"
    }
}
