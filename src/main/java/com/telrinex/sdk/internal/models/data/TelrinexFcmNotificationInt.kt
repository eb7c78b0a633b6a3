/*
 * Internal set of notification kinds covering task assignment and removal, self-assignment,
 * settings, driver status, signatures and app configuration, alongside separate Unknown and
 * Unrelated constants.
 */
package com.telrinex.sdk.internal.models.data

internal enum class TelrinexFcmNotificationInt {
    /**
     * Declared first, so its ordinal is zero.
     */
    Unknown,
    ActiveTaskUpdated,
    ActiveTaskForceCompleted,
    NumberDetailsExpiration,
    NewTaskAvailableSelfAssignment,
    TaskSelfAssignmentRemoved,
    NewTaskAssigned,
    NewTasksAssigned,
    TaskRemoved,
    TasksRemoved,
    TaskListChanged,
    TaskUpdateSelfAssign,
    SettingsSelfAssign,
    SettingsCompletionReasons,
    Unrelated,
    TaskNotAvailableSelfAssignFR,
    DriverForcedOffDuty,
    DriverDeleted,
    RecipientSignatureCaptured,
    BarcodeLicenceUpdate,
    DriverAppConfigChanged,
}
