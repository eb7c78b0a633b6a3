/*
 * Turns incoming push-message data maps into SDK notification values and starts the matching local
 * side effects. handleTokenRefresh passes a new push token to FcmManager on the shared app
 * coroutine scope. onTelrinexFcmNotificationReceived first handles provisioning messages by
 * storing the key and issue time in SessionRepository. It then classifies other maps with
 * toInternalNotification, using their "action" and "cause" keys. It refetches models, marks a
 * recipient signed or invalidates the session only while componentInitializerCache reports an
 * authenticated session, but the public value is returned either way.
 */
package com.telrinex.internal

import android.util.Pair
import com.telrinex.sdk.dataModels.TelrinexFcmNotification
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.TelrinexFcmNotificationInt
import com.telrinex.sdk.managers.TelrinexFcmManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

/**
 * Registered with Koin as a single instance, so the repositories and the one coroutineAppScope are
 * shared across injections.
 */
@Single
internal class TelrinexFcmManagerImpl(
    private val fcmManager: FcmManager,
    private val componentInitializerCache: ComponentInitializerCache,
    private val intervalDataFetcher: IntervalDataFetcher,
    private val driverRepository: DriverRepository,
    private val tasksRepository: TasksRepository,
    private val sessionRepository: SessionRepository,
    private val webSocketManager: WebSocketManager,
    private val coroutineAppScope: CoroutineScope
) : TelrinexFcmManager {

    /**
     * Logs the token and launches the submission on coroutineAppScope, so this returns before
     * submitToken has run or finished.
     */
    override fun handleTokenRefresh(token: String) {
        TelrinexLogger.getInstance().d(tag, "handleTokenRefresh $token")
        coroutineAppScope.launch {
            fcmManager.submitToken(token)
        }
    }

    /**
     * Returns the public notification for the caller, while any refetch launched here keeps
     * running on coroutineAppScope after the return.
     */
    override fun onTelrinexFcmNotificationReceived(
        data: Map<String, String>,
        from: String?
    ): TelrinexFcmNotification {
        // The provisioning private key is kept out of the log
        TelrinexLogger.getInstance().d(tag, "onTelrinexFcmNotificationReceived ${data - "privateKey"}")

        // Provisioning is checked before authentication, so its data is stored even with no active
        // session. A missing privateKey or issuedAt becomes a null in the Pair, and the Unknown
        // result tells the caller nothing task-related arrived.
        if (data.containsKey("action") && data["action"] == "provision") {
            sessionRepository.storeProvisioningData(Pair(data["privateKey"], data["issuedAt"]))
            TelrinexLogger.getInstance().d(tag, "provisioning notification")
            return TelrinexFcmNotification.Unknown
        }

        // With no session this only logs; classification and the return mapping below still run.
        if (!componentInitializerCache.isAuthenticated) {
            TelrinexLogger.getInstance().d(
                tag,
                "onTelrinexFcmNotificationReceived with no active session - can happend if app is killed"
            )
        }
        val notification = data.toInternalNotification()

        TelrinexLogger.getInstance().d(
            tag,
            "telrinex notification: ${notification.name} $data from: $from"
        )

        // Every side effect in this when is gated on authentication, so an unauthenticated message
        // only yields a public value.
        if (componentInitializerCache.isAuthenticated) {
            when (notification) {
                TelrinexFcmNotificationInt.NewTaskAssigned,
                TelrinexFcmNotificationInt.TaskRemoved,
                TelrinexFcmNotificationInt.NewTasksAssigned,
                TelrinexFcmNotificationInt.TasksRemoved,
                TelrinexFcmNotificationInt.ActiveTaskUpdated,
                TelrinexFcmNotificationInt.ActiveTaskForceCompleted,
                TelrinexFcmNotificationInt.TaskListChanged,
                TelrinexFcmNotificationInt.NewTaskAvailableSelfAssignment,
                TelrinexFcmNotificationInt.TaskSelfAssignmentRemoved -> {
                    // Task-list changes launch a refetch only when webSocketManager reports it is
                    // not ready; the readiness check happens before launching.
                    if (!webSocketManager.isReady()) {
                        coroutineAppScope.launch {
                            intervalDataFetcher.forceRefetchModels()
                        }
                    }
                }

                TelrinexFcmNotificationInt.RecipientSignatureCaptured -> {
                    // The message's "task" must equal the driver's activeTask. For example, "task"
                    // = "T1" while the active task is "T2" does nothing, and so does a missing
                    // "task" key.
                    val messageTaskId = data["task"]
                    if (messageTaskId != null) {
                        val currentTaskId = driverRepository.driver.activeTask
                        if (currentTaskId != null &&
                            currentTaskId == messageTaskId
                        ) {
                            // markRecipientSigned runs on the calling thread. Any exception falls back to
                            // a full refetch instead of propagating to the FCM caller.
                            try {
                                tasksRepository.markRecipientSigned(messageTaskId)
                            } catch (ex: Exception) {
                                // Fall back to a full refetch if completing the task locally fails
                                TelrinexLogger.getInstance().e(tag, "Shouldn't happen $ex")
                                coroutineAppScope.launch {
                                    intervalDataFetcher.forceRefetchModels()
                                }
                            }
                        }
                    }
                }

                TelrinexFcmNotificationInt.TaskNotAvailableSelfAssignFR,
                TelrinexFcmNotificationInt.DriverAppConfigChanged,
                TelrinexFcmNotificationInt.NumberDetailsExpiration,
                TelrinexFcmNotificationInt.SettingsSelfAssign,
                TelrinexFcmNotificationInt.SettingsCompletionReasons,
                TelrinexFcmNotificationInt.BarcodeLicenceUpdate -> {
                    // Configuration and settings changes refetch with no websocket readiness
                    // check.
                    coroutineAppScope.launch {
                        intervalDataFetcher.forceRefetchModels()
                    }
                }

                TelrinexFcmNotificationInt.DriverDeleted -> {
                    // The containsKey check gives the same result as data["workerId"] alone, so a
                    // missing key yields null here.
                    val driverId = if (data.containsKey("workerId")) {
                        data["workerId"]
                    } else {
                        null
                    }
                    if (driverId != null) {
                        val authInfo = sessionRepository.getAuthInfo()
                        // Elvis binds tighter than ==, so driverId is compared with the stored
                        // userId, or with an empty string when getAuthInfo returns null. Only a
                        // match invalidates the session.
                        if (driverId == authInfo?.userId ?: "") {
                            // The currently logged in driver has been deleted
                            TelrinexLogger.getInstance().d(
                                tag,
                                "Driver profile was deleted, matches current user id, perform force logout"
                            )
                            sessionRepository.invalidateSession()
                        }
                    } else {
                        TelrinexLogger.getInstance().d(
                            tag,
                            "Driver profile was deleted, but there is no driver id, perform force logout"
                        )
                    }
                }

                // Nothing happens unless the driver is currently on duty. Unlike the task branch,
                // the websocket readiness check runs inside the coroutine, when it executes, not
                // before the launch.
                TelrinexFcmNotificationInt.DriverForcedOffDuty -> {
                    val driver = driverRepository.driver
                    if (driver.onDuty) {
                        coroutineAppScope.launch {
                            if (!webSocketManager.isReady()) {
                                intervalDataFetcher.forceRefetchModels()
                            }
                        }
                    }
                }

                else -> {
                    // do nothing
                }
            }
        }
        // This mapping ignores authentication. Exactly ten internal values have public
        // counterparts. Every other value becomes Unknown, including TaskListChanged,
        // DriverDeleted, Unrelated and the settings changes.
        return when (notification) {
            TelrinexFcmNotificationInt.ActiveTaskUpdated -> {
                TelrinexFcmNotification.ActiveTaskUpdated
            }

            TelrinexFcmNotificationInt.ActiveTaskForceCompleted -> {
                TelrinexFcmNotification.ActiveTaskForceCompleted
            }

            TelrinexFcmNotificationInt.NewTaskAssigned -> {
                TelrinexFcmNotification.NewTaskAssigned
            }

            TelrinexFcmNotificationInt.NewTasksAssigned -> {
                TelrinexFcmNotification.NewTasksAssigned
            }

            TelrinexFcmNotificationInt.TaskRemoved -> {
                TelrinexFcmNotification.TaskRemoved
            }

            TelrinexFcmNotificationInt.TasksRemoved -> {
                TelrinexFcmNotification.TasksRemoved
            }

            TelrinexFcmNotificationInt.NewTaskAvailableSelfAssignment -> {
                TelrinexFcmNotification.NewTaskAvailableSelfAssignment
            }

            TelrinexFcmNotificationInt.TaskSelfAssignmentRemoved -> {
                TelrinexFcmNotification.TaskSelfAssignmentRemoved
            }

            TelrinexFcmNotificationInt.RecipientSignatureCaptured -> {
                TelrinexFcmNotification.RecipientSignatureCaptured
            }

            TelrinexFcmNotificationInt.DriverForcedOffDuty -> {
                TelrinexFcmNotification.DriverForcedOffDuty
            }

            else -> {
                TelrinexFcmNotification.Unknown
            }
        }
    }

    /**
     * Classifies a message by its "action" value. A missing action, or one matching no branch,
     * falls through to Unknown at the end.
     */
    private fun Map<String, String>.toInternalNotification(): TelrinexFcmNotificationInt {
        if (containsKey("action")) {
            when (get("action")) {
                "update" -> return TelrinexFcmNotificationInt.ActiveTaskUpdated
                "new" -> kotlin.run {
                    // The presence of "id" separates a single assignment from a batch; its value
                    // is never read.
                    return if (containsKey("id")) {
                        TelrinexFcmNotificationInt.NewTaskAssigned
                    } else {
                        TelrinexFcmNotificationInt.NewTasksAssigned
                    }
                }

                "tasksListChanged" -> {
                    // Known causes return their own value, and "assignment" becomes Unrelated,
                    // which has no side effect and maps to Unknown. A missing or unrecognised
                    // cause, such as "foo", falls through to TaskListChanged, which can trigger a
                    // refetch.
                    if (containsKey("cause")) {
                        when (get("cause")) {
                            "assignment" -> return TelrinexFcmNotificationInt.Unrelated
                            "taskDeleted" -> return TelrinexFcmNotificationInt.TaskRemoved
                            "batchTaskDeleted" -> return TelrinexFcmNotificationInt.TasksRemoved
                            "forceCompletion" -> return TelrinexFcmNotificationInt.ActiveTaskForceCompleted
                            "numberDetailsExpiration" -> return TelrinexFcmNotificationInt.NumberDetailsExpiration
                        }
                    }
                    return TelrinexFcmNotificationInt.TaskListChanged
                }

                "removed" -> return if (containsKey("id")) {
                    TelrinexFcmNotificationInt.TaskRemoved
                } else {
                    TelrinexFcmNotificationInt.TasksRemoved
                }

                "selfAssignableTasksChanged" -> {
                    // A missing or unrecognised cause returns TaskUpdateSelfAssign. That value has
                    // no side-effect branch and maps to Unknown.
                    if (containsKey("cause")) {
                        when (get("cause")) {
                            "taskNotAvailable" -> return TelrinexFcmNotificationInt.TaskSelfAssignmentRemoved
                            "newTaskAvailable" -> return TelrinexFcmNotificationInt.NewTaskAvailableSelfAssignment
                            "configChange" -> return TelrinexFcmNotificationInt.SettingsSelfAssign
                            "taskRemoved" -> return TelrinexFcmNotificationInt.TaskNotAvailableSelfAssignFR
                        }
                    }
                    return TelrinexFcmNotificationInt.TaskUpdateSelfAssign
                }

                "taskCompletionReasonsChanged" -> {
                    // Every path through this branch returns SettingsCompletionReasons, whatever
                    // the cause is.
                    val cause = if (containsKey("cause")) get("cause") else null
                    if (cause != null) {
                        when (cause) {
                            "configChange" -> return TelrinexFcmNotificationInt.SettingsCompletionReasons
                        }
                    }
                    return TelrinexFcmNotificationInt.SettingsCompletionReasons
                }

                "barcodeLicenseUpdate" -> {
                    return TelrinexFcmNotificationInt.BarcodeLicenceUpdate
                }

                "forceOffDuty" -> {
                    return TelrinexFcmNotificationInt.DriverForcedOffDuty

                }

                "workerDeleted" -> {
                    return TelrinexFcmNotificationInt.DriverDeleted
                }

                "recipientSignatureCaptured" -> {
                    return TelrinexFcmNotificationInt.RecipientSignatureCaptured
                }

                "driverAppConfigChanged" -> {
                    return TelrinexFcmNotificationInt.DriverAppConfigChanged
                }
            }
        }

        // Reached when "action" is absent or matches no branch above.
        return TelrinexFcmNotificationInt.Unknown
    }

    companion object {
        /**
         * Log tag used by every log call in this class.
         */
        private const val tag = "SDK:TelrinexFcmManager"
    }
}
