/*
 * Keeps a single fused-location subscription matched to the driver's state and pushes positions on
 * a timer. initialize builds four location requests and three periodic tasks, then watches the
 * driver flow: on duty calls startLocationTracking and off duty calls stopLocationTracking. Each
 * start picks one request from two facts, an active task and charging, and swaps it in by removing
 * the old updates before requesting new ones. Location callbacks cache the latest fix, which the
 * push timers and the reminder check read. Settings problems go out on an error flow, and a
 * reminder fires when the driver nears and then leaves the task destination.
 */
package com.telrinex.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.Task
import com.telrinex.sdk.dataModels.SDKError
import com.telrinex.sdk.dataModels.SDKErrorType
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.TaskInt
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

/**
 * One shared instance. initialize must run before any tracking starts, because the four lateinit
 * requests and the three periodic tasks are only created there.
 */
@Single
@Suppress("DEPRECATION")
internal class LocationTracking(
    private val applicationContext: Context,
    private val tasksRepository: TasksRepository,
    private val driverRepository: DriverRepository,
    private val sdkSharedPreferences: SdkSettings,
    private val locationTrackingHelper: LocationTrackingHelper,
    private val coroutineAppScope: CoroutineScope,
    private val locationTrackingRepository: LocationTrackingFacade,
    private val batteryStatusManager: BatteryStatusManager,
) {

    /**
     * True between a start that got past the permission check and the next stop.
     * stopLocationTracking uses it to tell a full teardown from only cancelling a pending retry.
     */
    private var isTracking: Boolean = false
    /**
     * Newest fix from either the update callback or the one-off last-location query. It stays null
     * until one of them delivers.
     */
    private var lastLocation: Location? = null
    private lateinit var defaultLocationRequest: LocationRequest
    private lateinit var activeTaskLocationRequest: LocationRequest
    private lateinit var pluggedDefaultLocationRequest: LocationRequest //unPlugged = default user mode  | plugged = charging
    private lateinit var pluggedActiveLocationRequest: LocationRequest

    /**
     * All three periodic tasks stay null until initialize, so the ?. calls on them do nothing
     * before then.
     */
    private var retryLocationPermissionExecutor: PeriodicTask? = null
    private var defaultPushLocationExecutor: PeriodicTask? = null
    private var activePushLocationExecutor: PeriodicTask? = null
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(
            applicationContext
        )
    }

    /**
     * Duplicates are ignored by the set. destroy clears it.
     */
    private val completeTaskReminderListeners = HashSet<PrivateSDKManager.CompleteTaskReminderListener>()

    /**
     * With replay 0, a collector that subscribes later never sees earlier errors. The single extra
     * slot with DROP_OLDEST means emit never suspends, and a slow collector keeps only the newest
     * pending error.
     */
    private val mutableErrorFlow =
        MutableSharedFlow<SDKError>(replay = 0, extraBufferCapacity = 1, BufferOverflow.DROP_OLDEST)
    private val errorFlow: SharedFlow<SDKError> = mutableErrorFlow

    /**
     * Set only by updateTargetLocation when an active task exists. It is cleared after one
     * reminder, so leaving the destination notifies once per target set-up.
     */
    private var remindToCompleteTask = false
    /**
     * Latched true once a fix comes within 50 m of the target. A reminder is only possible after
     * this latch is set.
     */
    private var enteredCompletionLocation = false

    private var targetLocation: Location? = null
    private var driverUpdatesJob: Job? = null
    private var batteryStatusJob: Job? = null

    //Id of the active task currently tracked
    private var currentActiveTask: String? = null
    /**
     * Charging and active-mode values of the last successful start. Null means nothing is running,
     * so the next start always counts as a change.
     */
    private var currentIsCharging: Boolean? = null
    private var currentIsActiveMode: Boolean? = null

    /**
     * Run by both push timers. It reads the active task at run time and sends the cached fix,
     * which is still null if no fix has arrived yet.
     */
    private val pushLocationExecutor = Executable {
        coroutineAppScope.launch {
            val activeTask = driverRepository.driver.activeTask
            val location = getLastKnownLocation()
            locationTrackingHelper.reportLocation(activeTask, location)
        }
    }

    /**
     * Run every 30 s by the permission retry task until a start finds a permission granted.
     */
    private val restartTrackingExecutor = Executable {
        startLocationTracking()
    }

    /**
     * Runs on the main looper, as set up in requestLocationUpdates. Each result replaces the
     * cached fix and then drives the destination checks.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            //Save last location to send in another PeriodicTask
            lastLocation = locationResult.lastLocation

            // Reads the fix just stored, so a null lastLocation in the result skips every check
            // below.
            getLastKnownLocation()?.let { location ->
                if (((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        location.isMock
                    } else {
                        location.isFromMockProvider
                    } //locations from MY_PROVIDER are not logged as mocked
                            ) && location.provider != "MY_PROVIDER")) {
                    TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "Mocked location $location")
                }
                // If no target exists, it is rebuilt on each fix. With an active task whose
                // destination has no usable point, each call resets both flags again.
                if (targetLocation == null) updateTargetLocation()
                targetLocation?.let { endLocation ->

                    //If distance is less than 50m means driver is near completion destination
                    if (location.distanceTo(endLocation) < 50) {
                        //Set flag to true in order to detect whether driver is around 50m  from
                        //completion destination
                        TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "Entered destination")
                        enteredCompletionLocation = true
                    }
                    //If distance is bigger than 200m start notifying for completing task
                    if (remindToCompleteTask && enteredCompletionLocation && location.distanceTo(
                            endLocation
                        ) > 200
                    ) {
                        //notify user to complete task
                        TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "Left destination")
                        // Cleared before notifying, so later fixes beyond 200 m do not send the
                        // reminder again.
                        remindToCompleteTask = false
                        notifyCompleteTaskReminders()
                    }

                }
            }
        }
    }

    /**
     * Diagnostic dump of the tracking state. The job entries print true only when the job exists
     * and has not been cancelled.
     */
    override fun toString(): String {

        return "LocationTracking: " +
                "isTracking = $isTracking, " +
                "lastLocationNonNull = ${getLastKnownLocation() != null}, " +
                "targetLocationNonNull = ${targetLocation != null}, " +
                "retryLocationPermissionExecutor = ${retryLocationPermissionExecutor?.isRunning()}, " +
                "defaultPushLocationExecutor = ${defaultPushLocationExecutor?.isRunning()}, " +
                "activePushLocationExecutor = ${activePushLocationExecutor?.isRunning()}, " +
                "completeTaskReminderListenersSize = ${completeTaskReminderListeners.size}, " +
                "remindToCompleteTask = $remindToCompleteTask, " +
                "enteredCompletionLocation = $enteredCompletionLocation, " +
                "driverUpdatesJob = ${driverUpdatesJob?.isCancelled == false}, " +
                "batteryStatusJob = ${batteryStatusJob?.isCancelled == false}, " +
                "currentActiveTask = $currentActiveTask, " +
                "currentIsCharging = $currentIsCharging, " +
                "currentIsActiveMode = $currentIsActiveMode" + "\n"
    }

    /**
     * Iterates over a copy, so a listener can add or remove listeners from inside its callback
     * without breaking the iteration.
     */
    private fun notifyCompleteTaskReminders() {
        HashSet(completeTaskReminderListeners).forEach {
            it.onRemindToCompleteTask()
        }
    }

    /**
     * Synchronized because it is entered from the driver collector, the battery collector and the
     * retry timer. The permission test passes when either fine or coarse location is granted. Only
     * when both are missing does it start the retry task and return without changing any state.
     */
    @Synchronized
    private fun startLocationTracking() {
        //Check for the permissions
        if (!(ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED)
        ) {
            retryLocationPermissionExecutor?.cancel()
        } else {
            // Try again after 30 seconds
            TelrinexLogger.getInstance().e(
                TAG_LOCATION_TRACKING,
                "Location Permissions are not granted, will retry in 30 seconds"
            )
            retryLocationPermissionExecutor?.start(RETRY_LOCATION_PERMISSION_INTERVAL)
            return
        }

        // Counts as charging only when the device is plugged in and the reported battery value is
        // above 0.7. Otherwise the unplugged requests are used.
        val isCharging = batteryStatusManager.isCharging() && batteryStatusManager.getBatteryPercent() > 0.7f
        val isActiveMode = driverRepository.driver.activeTask != null
        // Repeated driver or battery emissions with the same two values do nothing. The
        // subscription is only rebuilt when the mode or charging state actually changes.
        if (currentIsCharging == isCharging && currentIsActiveMode == isActiveMode) {
            //not changed, don't need to restart
            return
        }

        TelrinexLogger.getInstance().d(
            TAG_LOCATION_TRACKING,
            "Start Location Tracking in ${if (isActiveMode) "Active" else "Default"}${if (isCharging) " Plugged" else " Unplugged"} Mode"
        )
        // The new request is added only after the removal completes. This keeps the same callback
        // from being registered under two requests at once.
        fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener {
            requestLocationUpdates(isActiveMode, isCharging, it)
        }
        // Checks the device settings against all four requests, not just the one in use. Any
        // failure is reported through the error flow.
        checkLocationSettings()

        // Replaces the battery collector on every real restart, so only one collector is running.
        // Each battery status change re-runs the start while the driver is on duty, and the change
        // test above filters out no-op emissions.
        batteryStatusJob?.cancel()
        batteryStatusJob = coroutineAppScope.launch {
            batteryStatusManager.statusFlow
                .collect {
                    if (driverRepository.isOnDuty()) {
                        startLocationTracking()
                    }
                }
        }

        //This is recalled in case location restarts
        if (isActiveMode) {
            activePushLocationExecutor?.start()
            defaultPushLocationExecutor?.cancel()
        } else {
            defaultPushLocationExecutor?.start()
            activePushLocationExecutor?.cancel()
        }

        // Saved last, so a start that returned early leaves the previous values in place for the
        // next comparison.
        currentIsCharging = isCharging
        currentIsActiveMode = isActiveMode
        isTracking = true
    }

    fun getLastKnownLocation(): Location? {
        return lastLocation
    }

    fun getErrorFlow(): SharedFlow<SDKError> = errorFlow

    /**
     * Synchronized with startLocationTracking, because both change the same state and both can run
     * from collectors.
     */
    @Synchronized
    private fun stopLocationTracking() {
        // Calling this again while stopped only stops a pending permission retry, which would
        // otherwise start tracking later.
        if (!isTracking) {
            retryLocationPermissionExecutor?.cancel()
            return
        }

        // Resetting these to null makes the next start pass the change test even if charging and
        // mode are the same as before.
        currentIsActiveMode = null
        currentIsCharging = null
        isTracking = false
        TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "Stop Location Tracking")
        fusedLocationClient.removeLocationUpdates(locationCallback)
        batteryStatusJob?.cancel()
        activePushLocationExecutor?.cancel()
        defaultPushLocationExecutor?.cancel()
        retryLocationPermissionExecutor?.cancel()
    }

    /**
     * Derives the reminder target from the active task's destination. The flags are reset even
     * when no point is found, so a new task always needs a fresh entry within 50 m.
     */
    private fun updateTargetLocation() {
        val driver = driverRepository.driver
        if (driver.activeTask != null) {
            //If there is an active task, set target location, which will be used to find when
            //worker enters destination for a task
            remindToCompleteTask = true
            enteredCompletionLocation = false
            // The !! relies on the null check just above, on the value read at the same time from
            // the same driver object.
            val task: TaskInt? = tasksRepository.getTask(driver.activeTask!!)
            val destId = task?.destinationId
            val destination = destId?.let { tasksRepository.getDestination(it) }
            val point = destination?.location

            // The point is read as longitude first, then latitude. For example, [13.4, 52.5] gives
            // latitude 52.5 and longitude 13.4. Fewer than two values leave any previous target
            // unchanged.
            if (point != null && point.size >= 2) {
                targetLocation = Location("").apply {
                    latitude = point[1]
                    longitude = point[0]
                }
            }
        } else targetLocation = null
    }

    /**
     * Uses the lateinit requests, so it fails if called before initialize.
     */
    private fun checkLocationSettings() {
        //Check for location settings 
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(defaultLocationRequest)
            .addLocationRequest(pluggedDefaultLocationRequest)
            .addLocationRequest(activeTaskLocationRequest)
            .addLocationRequest(pluggedActiveLocationRequest)

        val task: Task<LocationSettingsResponse> = LocationServices.getSettingsClient(
            applicationContext
        ).checkLocationSettings(builder.build())
        task.addOnCompleteListener { handleSettingsResult(it) }
    }

    /**
     * getResult rethrows a failed check as ApiException. Status codes other than the two handled
     * below produce no error and no log. Any other exception goes to the generic handler, which
     * emits and logs it.
     */
    private fun handleSettingsResult(task: Task<LocationSettingsResponse>) {
        try {
            task.getResult(ApiException::class.java)
            // Location settings are satisfied
        } catch (exception: ApiException) {
            when (exception.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->
                    // Location settings are not satisfied. But could be fixed by showing the
                    // user a dialog.
                    try {
                        TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "possible resolution")
                        // When the cast succeeds, the error carries the resolvable exception, so
                        // the receiver can start the settings dialog. Otherwise the error is sent
                        // with text only.
                        val resolvable = exception as ResolvableApiException
                        coroutineAppScope.launch {
                            mutableErrorFlow.emit(
                                SDKError(
                                    SDKErrorType.LOCATION_ERROR,
                                    exception.toString(),
                                    resolvable
                                )
                            )
                        }
                    } catch (e: ClassCastException) {
                        coroutineAppScope.launch {
                            mutableErrorFlow.emit(
                                SDKError(
                                    SDKErrorType.LOCATION_ERROR,
                                    exception.toString()
                                )
                            )
                        }
                    }

                // The settings cannot be fixed here, so only the error text is emitted.
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    coroutineAppScope.launch {
                        mutableErrorFlow.emit(
                            SDKError(
                                SDKErrorType.LOCATION_ERROR,
                                exception.toString()
                            )
                        )
                    }
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "no possible resolution")
                }
            }
        } catch (ex: Exception) {
            coroutineAppScope.launch {
                mutableErrorFlow.emit(SDKError(SDKErrorType.LOCATION_ERROR, ex.toString()))
            }
            TelrinexLogger.getInstance().e(TAG_LOCATION_TRACKING, ex.toString())
        }
    }

    /**
     * Called from the completion of removeLocationUpdates. It checks permission again, because it
     * may have been revoked while the removal was pending.
     */
    private fun requestLocationUpdates(activeTask: Boolean, isCharging : Boolean, task: Task<Void>) {
        //Check for the permissions
        if ((ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
                    &&
                    ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED)
        ) {
            TelrinexLogger.getInstance().e(
                TAG_LOCATION_TRACKING,
                "Location Permissions are not granted anymore"
            )
            return
        }

        //Getting last location in order to push straight away
        fusedLocationClient.lastLocation
            .addOnSuccessListener { location: Location? ->
                lastLocation = location
                // Pushes a position straight away instead of waiting for the first update or timer
                // tick. The active task is read inside the coroutine when it runs.
                getLastKnownLocation()?.let {
                    coroutineAppScope.launch {
                        val activeTask = driverRepository.driver.activeTask
                        locationTrackingHelper.reportLocation(activeTask, it)
                    }
                }
            }

        // Active mode takes priority in the naming, and charging picks the plugged variant. For
        // example, active and charging gives pluggedActiveLocationRequest, while charging without
        // a task gives pluggedDefaultLocationRequest.
        val locationRequest = when {
            activeTask && isCharging -> pluggedActiveLocationRequest
            activeTask -> activeTaskLocationRequest
            isCharging -> pluggedDefaultLocationRequest
            else -> defaultLocationRequest
        }
        // Updates are delivered on the main looper, so locationCallback runs on the main thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
    }

    /**
     * Unlike the start checks, this requires both fine and coarse location to be granted.
     */
    private fun hasLocationPermissions(context: Context): Boolean {
        val permissionFineLocation = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val permissionCoarseLocation = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        return permissionFineLocation == PackageManager.PERMISSION_GRANTED
                && permissionCoarseLocation == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Tears down in stages. It first stops tracking, then stops the battery manager and the driver
     * collector, so nothing can restart tracking afterwards. It then removes updates, flushes the
     * helper and cancels all timers again, whether or not tracking was active.
     */
    fun destroy() {
        TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING, "destroySuspend")
        //unobserve driver and battery status flows
        stopLocationTracking()
        batteryStatusManager.destroy()
        driverUpdatesJob?.cancel()

        //remove location updates
        fusedLocationClient.removeLocationUpdates(locationCallback)

        //Flush location tracking helper
        locationTrackingHelper.flush()

        //Stop periodic actions
        activePushLocationExecutor?.cancel()
        defaultPushLocationExecutor?.cancel()
        retryLocationPermissionExecutor?.cancel()

        completeTaskReminderListeners.clear()

    }

    /**
     * Must finish before the driver collector emits, because that collector calls
     * startLocationTracking, which reads the four requests built here. Calling it again replaces
     * the timers and restarts the driver collector.
     */
    suspend fun initialize() {
        TelrinexLogger.getInstance().d(TAG_LOCATION_TRACKING,"initializeSuspend")

        defaultPushLocationExecutor =
            PeriodicTask(
                sdkSharedPreferences.getPushGpsInterval(),
                pushLocationExecutor
            )
        activePushLocationExecutor =
            PeriodicTask(
                sdkSharedPreferences.getActivePushGpsInterval(),
                pushLocationExecutor
            )
        retryLocationPermissionExecutor =
            PeriodicTask(RETRY_LOCATION_PERMISSION_INTERVAL, restartTrackingExecutor)

        //Initialize location request parameters
        defaultLocationRequest = LocationRequest.create().apply {
            // The default and active requests set fastestInterval equal to interval. The two
            // plugged requests set only interval.
            interval =
                sdkSharedPreferences.getDefaultLocationUpdateIntervalMs()
            fastestInterval = sdkSharedPreferences.getDefaultLocationUpdateIntervalMs()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            smallestDisplacement = sdkSharedPreferences.getDefaultSmallestDisplacement().toFloat()
        }
        pluggedDefaultLocationRequest = LocationRequest.create().apply {
            interval = sdkSharedPreferences.getPluggedDefaultLocationUpdateIntervalMs()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            smallestDisplacement =
                sdkSharedPreferences.getPluggedDefaultSmallestDisplacement().toFloat()
        }
        activeTaskLocationRequest = LocationRequest.create().apply {
            interval =
                sdkSharedPreferences.getActiveLocationUpdateInterval()
            fastestInterval =
                sdkSharedPreferences.getActiveLocationUpdateInterval()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            smallestDisplacement =
                sdkSharedPreferences.getActiveSmallestDisplacement().toFloat()
        }
        pluggedActiveLocationRequest = LocationRequest.create().apply {
            interval =
                sdkSharedPreferences.getPluggedActiveLocationUpdateIntervalMs()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            smallestDisplacement =
                sdkSharedPreferences.getPluggedActiveSmallestDisplacement().toFloat()
        }

        //Start Location Tracking when driver goes on duty
        driverUpdatesJob?.cancel()
        // Each on-duty emission calls start first, which returns early when nothing changed. When
        // the active task id differs from the last one seen, the new task is handed to the
        // tracking repository and the reminder target is rebuilt. A null task clears the target.
        driverUpdatesJob = coroutineAppScope.launch {
            driverRepository.driverFlow.collect { driver ->
                if (driver != null && driver.onDuty) {
                    startLocationTracking()

                    if (currentActiveTask != driver.activeTask) {
                        currentActiveTask = driver.activeTask
                        driver.activeTask?.let {
                            locationTrackingRepository.startTracking(it)
                        }
                        updateTargetLocation()
                    }
                } else stopLocationTracking()
            }
        }
        // Started after the driver collector is set up. The battery collector itself is only
        // launched by a successful start.
        batteryStatusManager.initialize()
    }

    /**
     * On API 28 and later it asks LocationManager whether location is enabled. Older releases read
     * the secure LOCATION_MODE setting, and a missing setting counts as unavailable. In either
     * case both location permissions must also be granted.
     */
    fun isLocationAvailable(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager =
                applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!locationManager.isLocationEnabled) return false
        } else {
            try {
                val locationMode = Settings.Secure.getInt(
                    context.contentResolver,
                    Settings.Secure.LOCATION_MODE
                )
                if (locationMode == Settings.Secure.LOCATION_MODE_OFF) return false
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                TelrinexLogger.getInstance().e(
                    TAG_LOCATION_TRACKING,
                    "Location isn't available on this device"
                )
                return false
            }
        }

        if (!hasLocationPermissions(context)) return false

        return true
    }

    fun addCompleteTaskReminderListener(listener: PrivateSDKManager.CompleteTaskReminderListener) {
        completeTaskReminderListeners.add(listener)
    }

    fun removeCompleteTaskReminderListener(listener: PrivateSDKManager.CompleteTaskReminderListener) {
        completeTaskReminderListeners.remove(listener)
    }

    companion object {
        private const val TAG_LOCATION_TRACKING = "SDK:CoreLocationTracking"
        /**
         * Retry period for the permission check, in milliseconds: 30000 ms, or 30 s.
         */
        private const val RETRY_LOCATION_PERMISSION_INTERVAL = 30000L
    }

}
