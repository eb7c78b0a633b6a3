/*
 * Connects a React Native JavaScript layer to a driver and task SDK. Promise-based bridge methods
 * turn ReadableMaps into SDK calls and settle each promise from the SDK's response enum, while
 * sendEvent pushes driver, organization and task state back to JavaScript. Work runs in two
 * main-thread coroutine scopes: pluginScope lasts as long as the module and runs one-off actions,
 * and userScope is rebuilt by observeData for each signed-in session and holds the flow
 * collectors. Several calls first go through resume(), which restores the stored session when the
 * core is not initialized. toJSON turns SDK models into bridge maps, recursing into nested models.
 */
package com.pelrovo.onfleetsdk

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telrinex.sdk.dataModels.Address
import com.telrinex.sdk.dataModels.Attachment
import com.telrinex.sdk.dataModels.Barcode
import com.telrinex.sdk.dataModels.CompleteTaskResponse
import com.telrinex.sdk.dataModels.CompletedTask
import com.telrinex.sdk.dataModels.Destination
import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.dataModels.OnDutyResponse
import com.telrinex.sdk.dataModels.Organization
import com.telrinex.sdk.dataModels.RequiredBarcode
import com.telrinex.sdk.dataModels.StartTaskResponse
import com.telrinex.sdk.dataModels.Task
import com.telrinex.sdk.dataModels.TaskCompletionDetails
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.SessionManager
import com.telrinex.sdk.managers.TasksManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

/**
 * Many collaborators are handed this instance so they can reach the internal helpers below, such
 * as sendEvent, toJSON, observeData and cleanupData.
 */
class RNTelrinexSDKModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs a
     * launched block at once, without redispatching, when the caller is already on the main
     * thread.
     */
    private val pluginScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Stays null until observeData runs, and setOnDuty rejects with UNAUTHORIZED while it is null.
     * Once set, it is replaced only by the next observeData, and invalidate cancels it.
     */
    private var userScope: CoroutineScope? = null
    
    /**
     * cleanupData resets this to an empty list when the session is torn down.
     */
    internal var currentCompletedTasks: List<CompletedTask> = listOf()
    override fun getName(): String {
        return "RNTelrinexSDK"
    }

    /**
     * InitializeAction is created and then run through its invoke operator, which is why the call
     * has two pairs of parentheses.
     */
    override fun initialize() {
        pluginScope.launch {
            InitializeAction()()
        }
    }

    /**
     * Cancelling both scopes stops the flow collectors and any pending actions when the bridge
     * discards the module.
     */
    override fun invalidate() {
        super.invalidate()
        pluginScope.cancel()
        userScope?.cancel()
    }

    /**
     * The action runs on pluginScope, so it does not need a signed-in session or a userScope.
     */
    @ReactMethod
    fun addListener(type: String) {
        pluginScope.launch {
            AddListenerAction(type, this@RNTelrinexSDKModule)()
        }
    }

    @ReactMethod
    fun removeListeners(count: Int?) {}

    /**
     * Resolves with null right away and never reads opt.
     */
    @ReactMethod
    fun initSDK(opt: ReadableMap, promise: Promise) {
        promise.resolve(null)
    }

    @ReactMethod
    fun login(opt: ReadableMap, promise: Promise) {
        val phoneNumber = opt.getString("phoneNumber");
        val password = opt.getString("password") ?: "";
        val nextPassword = opt.getString("nextPassword");
        // A missing phone number or an empty password is rejected before any SDK call. Without a
        // nextPassword, a login that asks for a permanent password is rejected.
        if (phoneNumber == null || password == "") {
            promise.reject("LOGIN_ERROR", "Credentials cannot be empty")
            return
        }
        // If the SDK throws while reading the current driver, loadDriver returns null, and the
        // code then goes down the full login path.
        val driver = loadDriver()

        // Already signed in as the requested driver: only restart the observers.
        if (driver != null && driver.phone == phoneNumber) {
            observeData()
            promise.resolve(null)
            return
        }

        // The two launches are independent. With Main.immediate, LoginEventsAction runs until its first
        // suspension before LoginAction starts, so neither waits for the other to finish.
        pluginScope.launch {
            // LoginEventsAction is cancelled if it runs longer than 15000 ms (15 s), and the promise is
            // then rejected.
            try {
                withTimeout(15000) {
                    // The password is passed in a mutable Ref.ObjectRef holder rather than as a
                    // plain String. The promise goes to this action, so it, not LoginAction, is
                    // the one that settles the promise on success.
                    LoginEventsAction(this@RNTelrinexSDKModule, promise, Ref.ObjectRef<String>().apply { element = password }, phoneNumber, nextPassword)(this)
                }
            } catch (e: TimeoutCancellationException) {
                promise.reject("LOGIN_FAILED", "Login timed out")
            }
        }

        // LoginAction gets the previously loaded driver, which may be null or a driver with a
        // different phone number.
        pluginScope.launch {
            LoginAction(driver, this@RNTelrinexSDKModule, phoneNumber, password)()
        }
    }

    /**
     * The promise is settled at once from the cached task. toJSON returns null when the lookup
     * gives null.
     */
    @ReactMethod
    fun getTaskById(id: String, promise: Promise) {
        val task = TasksManager.instance.getTaskById(id);
        promise.resolve(toJSON(task))

        // The refresh action gets only the id and the module, not the promise, so it cannot change
        // the value already resolved above.
        pluginScope.launch {
            GetTaskByIdAction(id, this@RNTelrinexSDKModule)()
        }
    }

    /**
     * This is the only method that runs on userScope, so it needs observeData to have run first.
     */
    @ReactMethod
    fun setOnDuty(value: Boolean, promise: Promise) {
        // The elvis branch runs only when userScope is null. A non-null userScope always returns a
        // Job from launch, so the reject there never runs after a launch.
        userScope?.launch {
            resume()
            val response = DriverManager.instance.setDriverOnDutyStatus(value);
            when (response) {
                OnDutyResponse.SUCCESS -> promise.resolve(null)
                OnDutyResponse.LOCATION_PERMISSION_ERROR,
                OnDutyResponse.ACTIVE_TASK_OTHER_ACCOUNT_ERROR,
                OnDutyResponse.NETWORK_ERROR,
                OnDutyResponse.INTERNAL_ERROR,
                OnDutyResponse.ACTIVE_TASK_ERROR -> promise.reject("SET_ON_DUTY_ERROR", "Could not change duty status: $response")
            }
        } ?: promise.reject("UNAUTHORIZED", "must be logged in")
    }

    @ReactMethod
    fun startTask(id: String, promise: Promise) {
        // This runs on pluginScope, so unlike setOnDuty it does not need observeData to have run.
        pluginScope.launch {
            resume()
            val response = TasksManager.instance.startTask(id)
            when (response) {
                StartTaskResponse.SUCCESS -> promise.resolve(null)
                StartTaskResponse.ALREADY_STARTED_ERROR -> promise.reject("START_TASK_ERROR", "Task already started.")
                StartTaskResponse.ACTIVE_TASK_ERROR -> promise.reject("START_TASK_ERROR", "There is another active task.")
                // These four failure cases all give the same generic message. Only ALREADY_STARTED
                // and ACTIVE_TASK give JavaScript a specific reason.
                StartTaskResponse.INTERNAL_ERROR,
                StartTaskResponse.PREREQUISITE_NOT_COMPLETED_ERROR,
                StartTaskResponse.NETWORK_ERROR,
                StartTaskResponse.UNAVAILABLE_ERROR -> promise.reject("START_TASK_ERROR", "Cannot start task.")
            }
        }
    }

    /**
     * The bridge options are read into a TaskCompletionDetails before the coroutine starts.
     * Attachments are added in a fixed order: photos, then the signature, then the driver license
     * photo.
     */
    @ReactMethod
    fun completeTask(taskId: String, options: ReadableMap, promise: Promise) {
        val failureReason = options.getString("failureReason");
        val attachments: ArrayList<Attachment> = arrayListOf()
        // toArrayList turns nested bridge maps into HashMaps, so each entry is handed to
        // createPhotoAttachment. Entries that fail its checks are dropped without error.
        options.getArray("photos")?.toArrayList()?.forEach {
            val photo = createPhotoAttachment(it);
            if (photo != null) {
                attachments.add(photo)
            }
        }


        var signatureName: String? = null;
        // The signature name is taken only when both id and path are present. A map without a path
        // leaves signatureName null and adds no attachment.
        options.getMap("signature")?.run {
            val id = getString("id")
            val path = getString("path")
            if (id != null && path != null) {
                signatureName = getString("name")
                attachments.add(Attachment.createSignatureAttachment(id, path))
            }
        }

        // The ageVerification map is read twice: here for the license photo, and again below for
        // the dates.
        options.getMap("ageVerification")?.run {
            val id = getString("driverLicensePhotoId")
            val path = getString("driverLicensePhoto")
            if (path != null && id != null) {
                attachments.add(Attachment.createPhotoAttachment(id, path))
            }
        }

        // Barcodes follow the same pattern as photos. Entries without symbology or data are
        // skipped.
        val barcodes: ArrayList<Barcode> = arrayListOf()
        options.getArray("barcodes")?.toArrayList()?.forEach {
            val barcode = createBarcode(it)
            if (barcode != null) {
                barcodes.add(barcode)
            }
        }

        val details = TaskCompletionDetails(
                options.getBoolean("isSuccess"),
                options.getString("completionNotes"),
                signatureName,
                attachments,
                failureReason,
                options.getString("failureNotes"),
                null,
                barcodes
        )

        options.getMap("ageVerification")?.apply {
            // The bridge delivers numbers as Double, so toLong truncates toward zero; for example,
            // 1234.9 becomes 1234.
            details.setAgeVerification(
                    false,
                    null,
                    null,
                    null,
                    getDouble("dob").toLong(),
                    getDouble("dateIssued").toLong(),
                    getDouble("expirationDate").toLong(),
                    null,
                    null,
                    null,
                    0
            )
        }

        pluginScope.launch {
            resume()
            val response = TasksManager.instance.completeTask(taskId, details)
            // ALREADY_COMPLETED_ERROR gets its own message. Every other non-success response adds
            // its enum name to the rejection text.
            when (response) {
                CompleteTaskResponse.SUCCESS -> {
                    promise.resolve(null)
                }
                CompleteTaskResponse.ALREADY_COMPLETED_ERROR -> promise.reject("TASK_COMPLETE_ERROR", "Task Already Completed")
                else -> promise.reject("TASK_COMPLETE_ERROR", "Could not complete task. $response")
            }
        }
    }

    @ReactMethod
    fun subscribeToCompletedTaskById(id: String) {
        pluginScope.launch {
            // The two-argument call resolves to a separate top-level suspend function, not to this
            // one-argument bridge method.
            subscribeToCompletedTaskById(this@RNTelrinexSDKModule, id)
        }
    }

    /**
     * The refresh runs before collecting starts, and the collector is given this coroutine's scope
     * and the promise.
     */
    @ReactMethod
    fun getCompletedTasks(promise: Promise) {
        pluginScope.launch {
            TasksManager.instance.refreshCompletedTasks()

            // collect suspends while the flow emits, so this coroutine stays active until the flow
            // completes or pluginScope is cancelled.
            TasksManager.instance.completedTasksFlow.collect(
                    CompletedTasksCollector(this@RNTelrinexSDKModule, this, promise)
            )
        }
    }

    /**
     * The cache is cleared before logout. The driver event with null params then tells JavaScript
     * that no driver is signed in.
     */
    internal suspend fun cleanupData() {
        currentCompletedTasks = listOf()
        SessionManager.instance.logout()
        sendEvent("driver", null)
    }

    /**
     * Rebuilds the session's observers. It is safe to call again for the same driver, as login
     * does, because the previous scope and its collectors are cancelled first.
     */
    internal fun observeData() {
        // Without this cancel, every repeated call would add another set of collectors, and each
        // flow emission would be sent to JavaScript once for each set.
        userScope?.cancel();
        // The local val hides the field, so the field still points at the old, cancelled scope
        // until the assignment below.
        val userScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate);
        userScope.launch {
            DriverManager.instance.driverFlow.collect(DriverCollector(this@RNTelrinexSDKModule))
        }

        userScope.launch {
            SessionManager.instance.organizationFlow.collect(OrganizationCollector(this@RNTelrinexSDKModule))
        }

        userScope.launch {
            TasksManager.instance.completedTasksFlow.collect(CompletedTasksCollector(this@RNTelrinexSDKModule))
        }

        userScope.launch {
            TasksManager.instance.tasksFlow.collect(TasksCollector(this@RNTelrinexSDKModule))
        }
        // The field is set only after all four collectors have been launched. Until then,
        // setOnDuty still sees the previous value.
        this.userScope = userScope

        // The refetch runs on pluginScope rather than userScope, so a later observeData call that
        // cancels userScope does not cancel it.
        pluginScope.launch{
            resume()
            CoreManager.instance.refetchData()
            TasksManager.instance.refreshCompletedTasks()
        }
    }

    /**
     * This is checked on every call, so the session is restored only when the core reports that it
     * is not initialized.
     */
    suspend private fun resume() {
        if (!CoreManager.instance.isInitialized) {
            SessionManager.instance.resumeSession()
        }
    }

    /**
     * params may be null, a WritableMap or a WritableArray. cleanupData relies on null to clear
     * the driver on the JavaScript side.
     */
    internal fun sendEvent(eventName: String, params: Any?) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
    }

    /**
     * Any Exception from the SDK getter becomes null, so callers cannot tell a throwing SDK apart
     * from having no driver.
     */
    internal fun loadDriver(): Driver? {
        return try {
            DriverManager.instance.driver;
        } catch (e: Exception) {
            null
        }
    }

    internal fun loadOrganization(): Organization? {
        return try {
            SessionManager.instance.organization
        } catch (e: Exception) {
            null
        }
    }

    internal fun loadTasks(): List<Task> {
        return try {
            TasksManager.instance.tasks
        } catch (e: Exception) {
            listOf()
        }
    }

    /**
     * Each element must be one of the model types that toJSON supports. An unsupported element
     * makes toJSON throw, which aborts the whole array.
     */
    internal fun toJSONArray(value: List<Any>): WritableArray {
        val array = WritableNativeArray()

        value.forEach {
            // The cast is safe for supported types, because toJSON returns null only for a null
            // input and the list elements are non-null.
            array.pushMap(toJSON(it) as WritableMap)
        }
        return array
    }

    /**
     * The type checks form a single chain, and nested models are converted by calling toJSON
     * again. Any type that is not listed, and is not null, throws.
     */
    internal fun toJSON(value: Any?): WritableMap? {
        if (value is Organization) {
            val result = WritableNativeMap()
            result.putString("name", value.name)
            result.putString("image", value.image)
            result.putString("country", value.country)
            result.putString("driverSupportEmail", value.driverSupportEmail)
            result.putBoolean("allowDriverInitiateCommunication", value.allowDriverInitiateCommunication)
            result.putBoolean("warnIfTaskStartedBeforeCompleteAfter", value.warnIfTaskStartedBeforeCompleteAfter)
            result.putBoolean("selfAssignment", value.selfAssignment)
            // The JavaScript key enforceTaskOrder comes from the model field
            // preventStartTaskOutOfOrder.
            result.putBoolean("enforceTaskOrder", value.preventStartTaskOutOfOrder)
            result.putBoolean("disableManualBarcode", value.disableManualBarcode)
            result.putBoolean("barcodeScanningEnabled", value.barcodeScanningEnabled)
            result.putBoolean("ageVerificationEnabled", value.ageVerificationEnabled)
            result.putBoolean("imageGalleryEnabledOnPickUp", value.imageGalleryEnabledOnPickUp)
            result.putBoolean("imageGalleryEnabledOnDropOff", value.imageGalleryEnabledOnDropOff)
            // These settings are sent as their toString text, not as structured values.
            result.putString("cameraAttachmentOnPickUp", value.cameraAttachmentOnPickUp.toString())
            result.putString("cameraAttachmentOnDropOff", value.cameraAttachmentOnDropOff.toString())
            result.putString("completionNotesOnPickUp", value.completionNotesOnPickUp.toString())
            result.putString("completionNotesOnDropOff", value.completionNotesOnDropOff.toString())
            result.putString("signatureOnPickUp", value.signatureOnPickUp.toString())
            result.putString("signatureOnDropOff", value.signatureOnDropOff.toString())
            return result;
        } else if (value is Driver) {
            val result = WritableNativeMap();
            result.putString("id", value.id)
            result.putString("name", value.name)
            result.putString("activeTaskId", value.activeTaskId)
            result.putBoolean("isOnDuty", value.isOnDuty)
            // The active task is counted on top of the task list. For example, 3 tasks plus a
            // non-null activeTaskId gives a taskCount of 4.
            result.putInt("taskCount", value.tasks.size + if (value.activeTaskId == null) 0 else 1)
            return result;
        } else if (value is Task) {
            val result = WritableNativeMap();
            // A hard-coded isComplete value of false here, and true for CompletedTask, lets
            // JavaScript tell the two shapes apart.
            result.putBoolean("isComplete", false);
            result.putString("id", value.id)
            result.putString("shortId", value.shortId)
            result.putString("taskNotes", value.taskNotes)
            result.putBoolean("scanOnlyRequiredBarcodes", value.scanOnlyRequiredBarcodes)
            result.putBoolean("isPickupTask", value.isPickupTask)
            result.putBoolean("isActive", value.isActive)
            result.putBoolean("isFulfilled", value.isFulfilled)

            // Values that are not Double go through putDouble, because a WritableMap has no Long
            // setter.
            result.putDouble("completeAfter", value.completeAfter.toDouble())
            result.putDouble("completeBefore", value.completeBefore.toDouble())
            result.putDouble("quantity", value.quantity.toDouble())

            result.putMap("destination", toJSON(value.destination))


            result.putString("recipientName", value.recipientName)
            result.putString("recipientTextPhone", value.recipientTextPhone)
            result.putString("recipientVoicePhone", value.recipientVoicePhone)
            result.putString("recipientNotes", value.recipientNotes)
            result.putInt("minimumAge", value.minimumAge)
            result.putBoolean("isNotesRequired", value.isNotesRequired)
            result.putBoolean("isPhotoRequired", value.isPhotoRequired)
            result.putBoolean("isSignatureRequired", value.isSignatureRequired)
            result.putArray("requiredBarcodes", toJSONArray(value.requiredBarcodes))
            return result;
        } else if (value is CompletedTask) {
            val result = WritableNativeMap();
            // The captured barcodes go under the key barcode, in the singular, unlike
            // requiredBarcodes on open tasks.
            result.putBoolean("isComplete", true)
            result.putString("id", value.id)
            result.putString("shortId", value.shortId)
            result.putString("taskNotes", value.taskNotes)
            result.putBoolean("isPickupTask", value.isPickupTask)
            result.putDouble("completeAfter", value.completeAfter.toDouble())
            result.putDouble("completeBefore", value.completeBefore.toDouble())
            result.putDouble("quantity", value.quantity.toDouble())
            result.putMap("destination", toJSON(value.destination))
            result.putString("recipientName", value.recipientName)
            result.putString("recipientNotes", value.recipientNotes)
            result.putArray("barcode", toJSONArray(value.capturedBarcodes))
            result.putBoolean("isAgeVerified", value.isAgeVerified)
            result.putString("taskNotes", value.taskNotes)
            result.putDouble("computedDuration", value.computedDuration)
            result.putDouble("computedDistance", value.computedDistance)
            result.putDouble("startTime", value.startTime.toDouble())
            result.putDouble("completionTime", value.completionTime.toDouble())
            result.putString("failureReason", value.failureReason)
            result.putString("completionNotes", value.completionNotes)
            result.putBoolean("isSuccessfullyCompleted", value.isSuccessfullyCompleted);
            result.putArray("attachments", toJSONArray(value.attachments))
            return result;
        } else if (value is Destination) {
            val result = WritableNativeMap();
            result.putString("notes", value.notes)
            result.putMap("address", toJSON(value.address))
            result.putBoolean("isGeocoded", value.isGeocoded)
            result.putString("googlePlaceId", value.googlePlaceId)
            // Coordinates are written only when they are present, so a missing coordinate leaves
            // the key absent rather than null.
            if (value.latitude != null) {
                result.putDouble("latitude", value.latitude!!)
            }
            if (value.longitude != null) {
                result.putDouble("longitude", value.longitude!!)
            }
            return result;
        } else if (value is Address) {
            val result = WritableNativeMap();
            result.putString("name", value.name)
            result.putString("apartment", value.apartment)
            result.putString("number", value.number)
            result.putString("street", value.street)
            result.putString("country", value.country)
            result.putString("city", value.city)
            result.putString("state", value.state)
            result.putString("postalCode", value.postalCode)
            return result;
        } else if (value is Attachment) {
            val result = WritableNativeMap();
            result.putString("uri", value.getAttachmentUrl())
            result.putBoolean("isPhoto", value.isPhoto())
            return result;
        } else if (value is Barcode) {
            val result = WritableNativeMap()
            result.putString("symbology", value.symbology)
            result.putString("data", value.data)
            result.putBoolean("wasRequested", value.wasRequested)
            if (value.time != null) {
                result.putDouble("time", value.time!!.toDouble())
            }
            return result
        } else if (value is RequiredBarcode) {
            val result = WritableNativeMap()
            result.putString("data", value.data)
            result.putBoolean("shouldBlockCompletion", value.shouldBlockCompletion)
            return result
        } else if (value == null) {
            return null;
        } else {
            throw Exception("Invalid type")
        }
    }

    /**
     * Expects a HashMap, which is the form toArrayList gives nested maps. A non-String path or id
     * makes the cast throw rather than return null.
     */
    private fun createPhotoAttachment(value: Any?): Attachment? {
        if (value is HashMap<*, *>) {
            val path = value["path"] as String?
            val id = value["id"] as String?
            if (path != null && id != null) {
                return Attachment.createPhotoAttachment(id, path);
            }
        }

        return null
    }

    /**
     * Returns null unless both symbology and data are present, and completeTask then skips that
     * entry.
     */
    private fun createBarcode(value: Any?): Barcode? {
        if (value is HashMap<*, *>) {
            val symbology = value["symbology"] as String?;
            val data = value["data"] as String?;

            if (symbology != null && data != null) {
                // A missing or null wasRequested compares unequal to true, so it becomes false.
                val wasRequested = value["wasRequested"] as Boolean? == true
                return Barcode(symbology, data, wasRequested)
            }
        }

        return null
    }
}
