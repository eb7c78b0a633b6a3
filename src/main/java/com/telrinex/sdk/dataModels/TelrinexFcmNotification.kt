/*
 * Defines eleven notification kinds: Unknown plus ten task, duty and signature events.
 */
package com.telrinex.sdk.dataModels

enum class TelrinexFcmNotification {
    Unknown,
    ActiveTaskUpdated,
    ActiveTaskForceCompleted,
    NewTaskAvailableSelfAssignment,
    TaskSelfAssignmentRemoved,
    NewTaskAssigned,
    NewTasksAssigned,
    TaskRemoved,
    TasksRemoved,
    DriverForcedOffDuty,
    RecipientSignatureCaptured
}
