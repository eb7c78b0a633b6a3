/*
 * Converts the SDK's internal data records (tasks, completed tasks, drivers, organizations, auth
 * info) into the public data models the SDK exposes. The public entry points build nested objects
 * by calling the private helpers for addresses, destinations, barcodes, attachments, metadata and
 * vehicles, so each nested conversion follows the same rules everywhere. Task conversion fetches
 * recipient and destination records from TasksRepository by id. Attachments read the current
 * access token from SessionRepository at mapping time, so results depend on repository and session
 * state at the moment of the call. Organization conversion turns string-keyed configuration into
 * requirement levels by building key names from attachment and task-type words.
 */
package com.telrinex.sdk.internal.models

import com.telrinex.internal.SessionRepository
import com.telrinex.internal.TasksRepository
import com.telrinex.sdk.dataModels.Account
import com.telrinex.sdk.dataModels.AccountStatus
import com.telrinex.sdk.dataModels.Address
import com.telrinex.sdk.dataModels.Attachment
import com.telrinex.sdk.dataModels.Barcode
import com.telrinex.sdk.dataModels.CompletedTask
import com.telrinex.sdk.dataModels.Destination
import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.dataModels.Organization
import com.telrinex.sdk.dataModels.OrganizationRequirement
import com.telrinex.sdk.dataModels.RequiredBarcode
import com.telrinex.sdk.dataModels.Task
import com.telrinex.sdk.dataModels.TaskCompletionReason
import com.telrinex.sdk.dataModels.TaskMetadata
import com.telrinex.sdk.dataModels.Vehicle
import com.telrinex.sdk.dataModels.VehicleType
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.AddressInt
import com.telrinex.sdk.internal.models.data.AttachmentInt
import com.telrinex.sdk.internal.models.data.AuthInfoInt
import com.telrinex.sdk.internal.models.data.BarcodeInt
import com.telrinex.sdk.internal.models.data.BarcodeRequiredInt
import com.telrinex.sdk.internal.models.data.CTaskInt
import com.telrinex.sdk.internal.models.data.DestinationInt
import com.telrinex.sdk.internal.models.data.DriverInt
import com.telrinex.sdk.internal.models.data.MetadataInt
import com.telrinex.sdk.internal.models.data.OrganizationInt
import com.telrinex.sdk.internal.models.data.TaskInt
import com.telrinex.sdk.internal.models.data.VehicleInt

import java.util.Locale

import org.koin.core.annotation.Property
import org.koin.core.annotation.Single

/**
 * Registered with Koin as a single instance. baseUrl comes from the Koin property named "baseUrl",
 * and both repositories are injected. Its methods keep no state of their own between calls.
 */
@Single
class InternalToPublicMappers internal constructor(@Property("baseUrl") private val baseUrl: String, private val tasksRepository: TasksRepository, private val sessionRepository: SessionRepository) {

    /**
     * A null input is logged as an error and yields null rather than throwing, so
     * destinationIntToDestination passes the null through to the public Destination. Fields are
     * copied one to one.
     */
    private fun addressIntToAddress(ai: AddressInt?): Address? {
        if(ai == null) {
            TelrinexLogger.getInstance().e("InternalToPublicMappers", "Address is null")
            return null
        }
        return Address(
            name = ai.name,
            apartment = ai.apartment,
            number = ai.number,
            street = ai.street,
            country = ai.country,
            city = ai.city,
            state = ai.state,
            postalCode = ai.postalCode
        )
    }

    /**
     * The access token is read from the session on every call and is not taken from the record.
     * Attachments mapped before and after a new login therefore carry different tokens, and with
     * no auth info the token is an empty string.
     */
    private fun attachmentIntToAttachment(ai: AttachmentInt): Attachment {
        return Attachment(
            attachmentId = ai.attachmentId,
            attachmentType = ai.attachmentType,
            status = ai.status,
            accessToken = sessionRepository.getAuthInfo()?.accessToken ?: ""
        )
    }

    private fun barcodeIntToBarcode(b: BarcodeInt): Barcode {
        return Barcode(symbology = b.symbology, data = b.data, wasRequested = b.wasRequested, location = b.location, time = b.time)
    }

    /**
     * Only the data and the blocking flag carry over, with the internal blockCompletion becoming
     * shouldBlockCompletion.
     */
    private fun barcodeRequestIntToRequiredBarcode(b: BarcodeRequiredInt): RequiredBarcode {
        return RequiredBarcode(data = b.data, shouldBlockCompletion = b.blockCompletion)
    }

    /**
     * Uppercases the first character and lowercases the rest in the device's default locale, so
     * "pickup" becomes "Pickup" and "DROPOFF" becomes "Dropoff". Null and empty strings come back
     * unchanged, which is why the length check treats null as length 0.
     */
    private fun capitalizeString(string: String?): String? {
        var capFirst = string
        if ((string?.length ?: 0) > 0) {
            capFirst = "${string?.substring(0 .. 0)?.uppercase(Locale.getDefault())}${string?.substring(1)?.lowercase(
                Locale.getDefault())}"
        }
        return capFirst
    }

    /**
     * Builds the dynamic config key as lowercased attachment + "On" + capitalized task type +
     * "Completion". For ("photo", "pickup") the key is "photoOnPickupCompletion".
     */
    private fun configAttachmentOnCompletion(attachment: String?, taskType: String?, organization: OrganizationInt): OrganizationInt.ConfigPropertyDynamic {
        return organization.getConfigPropertyDynamic(String.format("%sOn%sCompletion", lowercaseString(attachment), capitalizeString(taskType)))
    }

    /**
     * Builds the key as "warnFor" + capitalized task type + capitalized attachment, e.g.
     * "warnForPickupPhoto" for ("photo", "pickup"). The task type comes first here, the reverse of
     * the order used by configAttachmentOnCompletion. False is passed as the default value.
     */
    private fun configWarnAttachmentOnCompletion(attachment: String?, taskType: String?, organization: OrganizationInt): Boolean {
        return organization.getConfigPropertyBool(String.format("warnFor%s%s", capitalizeString(taskType),
            capitalizeString(attachment)), defaultValue = false)
    }

    /**
     * The location list is read as [longitude, latitude]: for [-73.98, 40.75], longitude is -73.98
     * and latitude is 40.75. A null list, or one of any other length, gives null for both. Only
     * metadata whose visibility includes "worker" is kept, in original order, and a null metadata
     * list yields an empty list.
     */
    private fun destinationIntToDestination(d: DestinationInt): Destination {
        return Destination(
            notes = d.notes,
            latitude = if(d.location?.size == 2) d.location?.get(1) else null,
            longitude = if(d.location?.size == 2) d.location?.get(0) else null,
            address = addressIntToAddress(d.address),
            isGeocoded = d.wasGeocoded,
            useGPS = d.useGPS,
            metadata = ArrayList<TaskMetadata>().also { metadata -> d.metadata?.forEach { if(it.visibility.contains("worker")) metadata.add(metadataIntToMetadata(it)) } },
            googlePlaceId = d.googlePlaceId
        )
    }

    /**
     * Null passes through; otherwise the string is lowercased in the default locale, matching
     * capitalizeString.
     */
    private fun lowercaseString(string: String?): String? {
        return string?.lowercase(Locale.getDefault())
    }

    /**
     * Missing names and values become empty strings. A non-null value is turned into text with
     * toString, so a number such as 3 becomes "3".
     */
    private fun metadataIntToMetadata(m: MetadataInt): TaskMetadata {
        return TaskMetadata(
            name = m.name ?: "",
            value = m.value?.toString() ?: ""
        )
    }

    /**
     * A null type maps to VehicleType.NONE. Any other string must match a VehicleType constant
     * name exactly, since Enum.valueOf throws IllegalArgumentException otherwise and this method
     * does not catch it.
     */
    private fun vehicleIntToVehicle(v: VehicleInt): Vehicle {
        return Vehicle(type = if(v.type == null) VehicleType.NONE else VehicleType.valueOf(v.type!!), description = v.description, licensePlate = v.licensePlate, color = v.color)
    }

    /**
     * The organization image URL is built only when an image id is present, by inserting the id
     * into a fixed URL; otherwise it stays null.
     */
    fun authInfoIntToAccount(authInfoInt: AuthInfoInt): Account {
        return Account(
            organizationId = authInfoInt.organizationId,
            organizationName = authInfoInt.organizationName,
            organizationImageUrl =
                authInfoInt.organizationImage?.let { "https://images.example/${it}/180.png" },
            accountStatus = try {
                // Enum.valueOf matches constant names exactly, including case.
                AccountStatus.valueOf(authInfoInt.accountStatus)
            } catch (e: IllegalArgumentException) {
                // A status string that matches no AccountStatus constant falls back to UNKNOWN
                // instead of failing the whole conversion.
                AccountStatus.UNKNOWN
            }
        )
    }

    /**
     * Maps a completed task from data embedded in the record itself, unlike taskIntToTask, which
     * looks recipients up in TasksRepository. Outcome, notes, reasons and time come from
     * completionDetails. computedDataAvailable is true only when computed.version is non-null, and
     * isAgeVerified is true whenever an identity input method was recorded. Captured and required
     * barcodes, attachments and worker-visible metadata become new lists, which are empty when the
     * source is null.
     */
    internal fun cTaskIntToCompletedTask(c: CTaskInt): CompletedTask {
        val destination = c.destination
        // Recipient name and notes prefer the overrides and otherwise use the first embedded
        // recipient. With no overrides and no recipients, both are null and recipient metadata is
        // empty. Only the first recipient is ever read.
        return CompletedTask(
            id = c.id,
            shortId = c.shortId,
            destination = destinationIntToDestination(destination),
            capturedBarcodes = ArrayList<Barcode>().also { list -> c.barcodes?.captured?.forEach { list.add(barcodeIntToBarcode(it)) } },
            attachments =
                ArrayList<Attachment>().also { list -> c.attachments?.forEach { list.add(
                    attachmentIntToAttachment(it)
                )} },
            isSuccessfullyCompleted = c.completionDetails.success,
            completionNotes = c.completionDetails.notes,
            failureReason = c.completionDetails.failureReason,
            successReason = c.completionDetails.successReason,
            completionTime = c.completionDetails.time,
            startTime = c.startTime,
            computedDataAvailable = c.computed.version != null,
            computedDistance = c.computed.distance,
            computedDuration = c.computed.duration,
            isPickupTask = c.pickupTask,
            completeAfter = c.completeAfter,
            completeBefore = c.completeBefore,
            taskNotes = c.notes,
            quantity = c.quantity.toFloat(),
            requiredBarcodes = ArrayList<RequiredBarcode>().also { list -> c.barcodes?.required?.forEach { list.add(barcodeRequestIntToRequiredBarcode(it)) } },
            isAgeVerified = c.identity?.inputMethod != null,
            metadata =  ArrayList<TaskMetadata>().also { list -> c.metadata?.forEach { metadata -> if(metadata.visibility.contains("worker"))list.add(metadataIntToMetadata(metadata)) } },
            recipientName = c.overrides?.recipientName ?: c.recipients.firstOrNull()?.name,
            recipientNotes = c.overrides?.recipientNotes ?: c.recipients.firstOrNull()?.notes,
            recipientMetadata = ArrayList<TaskMetadata>().also { list ->
                c.recipients.firstOrNull()?.metadata?.forEach { metadata ->
                    if (metadata.visibility.contains(
                            "worker"
                        )
                    ) list.add(metadataIntToMetadata(metadata))
                }
            }
        )
    }

    /**
     * A null driver yields null. An empty activeTask string is reported as null, the same as a
     * missing one. imageUrl is built from the image id only when the id is present, while imageId
     * keeps the raw id. A missing vehicle stays null; a present one goes through
     * vehicleIntToVehicle.
     */
    fun driverIntToDriver(driverInt: DriverInt?): Driver? {
        if(driverInt == null)
            return null
        return Driver(
            id = driverInt.id,
            name = driverInt.name,
            imageId = driverInt.image,
            imageUrl = if(driverInt.image == null) null else "https://images.example/${driverInt.image}/294.png",
            phone = driverInt.phone,
            organization = driverInt.organization,
            isOnDuty = driverInt.onDuty,
            activeTaskId = if(driverInt.activeTask?.isEmpty() == true) null else driverInt.activeTask,
            tasks = driverInt.tasks,
            vehicle = if(driverInt.vehicle == null) null else vehicleIntToVehicle(driverInt.vehicle!!),
            timeCreated = driverInt.timeCreated,
            timeLastSeen = driverInt.timeLastSeen
        )
    }

    /**
     * Null input yields null. Each photo, notes and signature requirement is read from a dynamic
     * config key through configAttachmentOnCompletion and then mapped. REQUIRED and DISABLED carry
     * over and UNKNOWN is treated as ENABLED. OPTIONAL becomes WARNING only when the matching
     * warnFor key is true, and ENABLED otherwise. Plain flags are read with getConfigPropertyBool
     * and feature switches with isFeatureEnabled.
     */
    fun organizationIntToOrganization(organizationInt: OrganizationInt?): Organization? {
        if(organizationInt == null)
            return null

        // Computed ahead of the constructor because the pickup photo level sets both
        // cameraAttachmentOnPickUp and whether the gallery is allowed on pickup. Example:
        // "photoOnPickupCompletion" OPTIONAL with "warnForPickupPhoto" true gives WARNING.
        val takePhotoPickup =
            when(configAttachmentOnCompletion("photo", "pickup", organizationInt)) {
                OrganizationInt.ConfigPropertyDynamic.UNKNOWN -> OrganizationRequirement.ENABLED
                OrganizationInt.ConfigPropertyDynamic.REQUIRED -> OrganizationRequirement.REQUIRED
                OrganizationInt.ConfigPropertyDynamic.DISABLED -> OrganizationRequirement.DISABLED
                OrganizationInt.ConfigPropertyDynamic.OPTIONAL ->
                    if (configWarnAttachmentOnCompletion("photo", "pickup", organizationInt)) OrganizationRequirement.WARNING else OrganizationRequirement.ENABLED
            }

        // Same mapping for dropoff, keyed by "photoOnDropoffCompletion" and "warnForDropoffPhoto".
        val takePhotoDropoff =
            when(configAttachmentOnCompletion("photo", "dropoff", organizationInt)) {
                OrganizationInt.ConfigPropertyDynamic.UNKNOWN -> OrganizationRequirement.ENABLED
                OrganizationInt.ConfigPropertyDynamic.REQUIRED -> OrganizationRequirement.REQUIRED
                OrganizationInt.ConfigPropertyDynamic.DISABLED -> OrganizationRequirement.DISABLED
                OrganizationInt.ConfigPropertyDynamic.OPTIONAL ->
                    if (configWarnAttachmentOnCompletion("photo", "dropoff", organizationInt)) {
                        OrganizationRequirement.WARNING
                    } else {
                        OrganizationRequirement.ENABLED
                    }
            }

        // allowDriverInitiateCommunication defaults to true and the other flags to false. Reasons
        // are split by completionStatus, exactly "failure" or "success", so any other status lands
        // in neither list. Photos DISABLED makes the gallery false; otherwise the gallery is false
        // only when the blockCameraRoll key for that task type is true. warnStartTaskOutOfOrder
        // reads the "enforceTaskOrder" key, and preventStartTaskOutOfOrder reads
        // "disableStartTasksOutOfOrder".
        return Organization(
            id = organizationInt.id,
            name = organizationInt.name,
            image = organizationInt.image,
            country = organizationInt.country,
            driverSupportEmail = organizationInt.driverSupportEmail,
            allowDriverInitiateCommunication = organizationInt.getConfigPropertyBool("allowDriverInitiateCommunication", true),
            warnIfTaskStartedBeforeCompleteAfter = organizationInt.getConfigPropertyBool("warnIfTaskStartedBeforeCompleteAfter", false),
            completionFailureReasons = organizationInt.taskCompletionReasons.filter { it.completionStatus == "failure" }.map {
                TaskCompletionReason(it.id, it.name, it.displayText, it.requiresNotes) },
            completionSuccessReasons = organizationInt.taskCompletionReasons.filter { it.completionStatus == "success" }.map {
                TaskCompletionReason(it.id, it.name, it.displayText, it.requiresNotes) },
            selfAssignment = organizationInt.isFeatureEnabled("selfAssignment"),
            warnStartTaskOutOfOrder = organizationInt.getConfigPropertyBool("enforceTaskOrder", false),
            preventStartTaskOutOfOrder = organizationInt.getConfigPropertyBool("disableStartTasksOutOfOrder", false),
            disableManualBarcode = organizationInt.getConfigPropertyBool("disableManualBarcode", false),
            barcodeScanningEnabled = organizationInt.isFeatureEnabled("barcode-scanning"),
            ageVerificationEnabled = organizationInt.isFeatureEnabled("id-scanning"),
            completionNotesOnPickUp = when(configAttachmentOnCompletion("notes", "pickup", organizationInt)) {
                // Pickup notes use the key "notesOnPickupCompletion" and, for OPTIONAL,
                // "warnForPickupNotes".
                OrganizationInt.ConfigPropertyDynamic.UNKNOWN -> OrganizationRequirement.ENABLED
                OrganizationInt.ConfigPropertyDynamic.REQUIRED -> OrganizationRequirement.REQUIRED
                OrganizationInt.ConfigPropertyDynamic.DISABLED -> OrganizationRequirement.DISABLED
                OrganizationInt.ConfigPropertyDynamic.OPTIONAL -> if(configWarnAttachmentOnCompletion("notes", "pickup", organizationInt)) OrganizationRequirement.WARNING else OrganizationRequirement.ENABLED
            },
            completionNotesOnDropOff = when(configAttachmentOnCompletion("notes", "dropoff", organizationInt)) {
                OrganizationInt.ConfigPropertyDynamic.UNKNOWN -> OrganizationRequirement.ENABLED
                OrganizationInt.ConfigPropertyDynamic.REQUIRED -> OrganizationRequirement.REQUIRED
                OrganizationInt.ConfigPropertyDynamic.DISABLED -> OrganizationRequirement.DISABLED
                OrganizationInt.ConfigPropertyDynamic.OPTIONAL -> if(configWarnAttachmentOnCompletion("notes", "dropoff", organizationInt)) OrganizationRequirement.WARNING else OrganizationRequirement.ENABLED
            },
            imageGalleryEnabledOnPickUp = if(takePhotoPickup == OrganizationRequirement.DISABLED) false else organizationInt.getConfigPropertyBool("blockCameraRollOnPickup", false) == false,
            imageGalleryEnabledOnDropOff = if(takePhotoDropoff == OrganizationRequirement.DISABLED) false else organizationInt.getConfigPropertyBool("blockCameraRollOnDropoff", false) == false,
            cameraAttachmentOnPickUp = takePhotoPickup,
            cameraAttachmentOnDropOff = takePhotoDropoff,
            signatureOnPickUp = when(configAttachmentOnCompletion("signature", "pickup", organizationInt)) {
                // Signature levels follow the same key pattern, e.g. "signatureOnPickupCompletion"
                // and "warnForPickupSignature".
                OrganizationInt.ConfigPropertyDynamic.UNKNOWN -> OrganizationRequirement.ENABLED
                OrganizationInt.ConfigPropertyDynamic.REQUIRED -> OrganizationRequirement.REQUIRED
                OrganizationInt.ConfigPropertyDynamic.DISABLED -> OrganizationRequirement.DISABLED
                OrganizationInt.ConfigPropertyDynamic.OPTIONAL -> if(configWarnAttachmentOnCompletion("signature", "pickup", organizationInt)) OrganizationRequirement.WARNING else OrganizationRequirement.ENABLED
            },
            signatureOnDropOff = when(configAttachmentOnCompletion("signature", "dropoff", organizationInt)) {
                OrganizationInt.ConfigPropertyDynamic.UNKNOWN -> OrganizationRequirement.ENABLED
                OrganizationInt.ConfigPropertyDynamic.REQUIRED -> OrganizationRequirement.REQUIRED
                OrganizationInt.ConfigPropertyDynamic.DISABLED -> OrganizationRequirement.DISABLED
                OrganizationInt.ConfigPropertyDynamic.OPTIONAL -> if(configWarnAttachmentOnCompletion("signature", "dropoff", organizationInt)) OrganizationRequirement.WARNING else OrganizationRequirement.ENABLED
            }
        )
    }

    /**
     * Builds a public Task from an internal record, looking up the first recipient and the
     * destination through TasksRepository, so the result depends on what the repository holds when
     * called.
     */
    fun taskIntToTask(t: TaskInt): Task {
        // A null barcodes block or required list gives an empty list; the collected list is
        // reordered when the Task is built.
        val barcodes = ArrayList<RequiredBarcode>().also { list -> t.barcodes?.required?.forEach { list.add(barcodeRequestIntToRequiredBarcode(it)) } }
        // Only the first recipient id is used; any further recipients are ignored.
        val rId = t.recipientsIds?.firstOrNull()
        val ri = if(rId == null) null else tasksRepository.getRecipient(rId)
        val did = t.destinationId
        // A null or empty destination id skips the lookup and gives a null destination.
        val di = if(did.isNullOrEmpty()) null else tasksRepository.getDestination(did)

        // The sort key !shouldBlockCompletion puts false before true, and sortedBy is stable, so
        // each group keeps its original order. Missing requirements mean minimum age 0 and no
        // photo, notes or signature required. When commConfig.doProxy is true, both phone fields
        // take the proxy text and voice numbers, even if those are null; otherwise both use the
        // recipient's single phone. Recipient name and notes prefer overrides over the looked-up
        // recipient, and both metadata lists keep only worker-visible entries.
        return Task(
            id = t.id,
            shortId = t.shortId,
            taskNotes = t.notes,
            scanOnlyRequiredBarcodes = t.scanOnlyRequiredBarcodes,
            isPickupTask = t.pickupTask,
            isActive = t.isActive,
            isFulfilled = t.isFulfilled,
            completeAfter = t.completeAfter,
            completeBefore = t.completeBefore,
            quantity = t.quantity.toFloat(),
            // Barcodes that block completion come first
            requiredBarcodes = barcodes.sortedBy { !it.shouldBlockCompletion },
            minimumAge = t.requirements?.minimumAge ?: 0,
            isPhotoRequired = t.requirements?.photo ?: false,
            isNotesRequired = t.requirements?.notes ?: false,
            isSignatureRequired = t.requirements?.signature ?: false,
            isSelfAssignable = t.isSelfAssignable,
            timeLastModified = t.timeLastModified,
            timeCreated = t.timeCreated,
            destination = if(di == null ) null else destinationIntToDestination(di),
        recipientName = t.overrides?.recipientName ?: ri?.name,
        recipientTextPhone = if(t.commConfig?.doProxy == true) t.commConfig?.textNumber else ri?.phone,
        recipientVoicePhone = if(t.commConfig?.doProxy == true) t.commConfig?.voiceNumber else ri?.phone,
        recipientNotes = t.overrides?.recipientNotes ?: ri?.notes,
        recipientMetadata = ArrayList<TaskMetadata>().also { list -> ri?.metadata?.forEach { metadata -> if(metadata.visibility.contains("worker"))list.add(metadataIntToMetadata(metadata)) } },
        hasRecipientSignature = t.hasRecipientSignature,
        dependencies = t.dependencies,
        metadata = ArrayList<TaskMetadata>().also { list -> t.metadata?.forEach { metadata -> if(metadata.visibility.contains("worker"))list.add(metadataIntToMetadata(metadata)) } }
        )
    }
}
