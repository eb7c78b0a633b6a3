/*
 * Base for processors that apply create, update and delete diffs to local models. Subclasses call
 * prepareData to coerce the timestamp fields to Long, and isNewer to skip updates that are not
 * later than the stored copy.
 */
package com.telrinex.internal

internal abstract class BaseUpdateProcessor {
    abstract fun processCreate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean
    abstract fun processUpdate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean
    abstract fun processDelete(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean
    open fun prepareData(data: MutableMap<String, Any?>) {
        normalizeField(data, "timeCreated")
        normalizeField(data, "timeLastModified")
    }

    /**
     * Returns true when the update has no timeLastModified. An equal timestamp counts as stale, so
     * 100 against a stored 100 gives false. The value must already be a Long (see normalizeField),
     * or the cast throws.
     */
    fun isNewer(data: Map<String, Any?>, timeLastModified: Long): Boolean {
        if (data.containsKey("timeLastModified")) {
            val timeLastModifiedFromUpdate = data["timeLastModified"] as Long
            if (timeLastModifiedFromUpdate <= timeLastModified) {
                return false
            }
        }
        return true
    }

    /**
     * A Double is truncated to Long, so 1700000000000.9 becomes 1700000000000. An explicit null
     * becomes 0L. Absent keys and values of other types are left unchanged.
     */
    fun normalizeField(data: MutableMap<String, Any?>, key: String) {
        if (data.containsKey(key)) {
            if (data[key] is Double) {
                data[key] = (data[key] as Double).toLong()
            } else if (data[key] == null) {
                data[key] = 0L
            }
        }
    }
}
