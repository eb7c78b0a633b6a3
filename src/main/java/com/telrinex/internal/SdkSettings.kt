/*
 * Persists SDK state in three private SharedPreferences files: general settings such as the device
 * ID and last provisioning time, remote configuration values, and a task-tracking timestamp.
 * Remote values are read on each call from their file, and each getter falls back to a constant
 * default until applyRemoteConfig has written that key. applyRemoteConfig checks each field of a
 * server JSON body and stages every accepted value on one editor that is committed once at the
 * end. The device ID and the provisioning time also keep in-memory copies, so they stay consistent
 * only when changed through this class.
 */
package com.telrinex.internal

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaDrm
import com.google.gson.JsonObject
import com.telrinex.sdk.internal.TelrinexLogger
import java.security.MessageDigest
import java.util.UUID
import org.koin.core.annotation.Single

/**
 * Holds various SDK settings and helpers to retrieve and store the values of these settings.
 */
@Single
class SdkSettings(
        private val context: Context
) {
    /**
     * In-memory copy of the stored provisioning time, where -1 means not yet loaded. Because the
     * stored default is 0, the first read on a fresh install caches 0 and later calls skip the
     * preferences lookup.
     */
    private var cachedProvisioningTime = -1L

    /**
     * Each preferences file is opened on first access, so constructing the class does no disk
     * work. Keeping the three files apart lets clearSettings wipe one without touching the others.
     */
    private val settingsPrefs by lazy { context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE) }

    private val remoteConfigPrefs by lazy { context.getSharedPreferences(REMOTE_CONFIG, Context.MODE_PRIVATE) }

    private val completedTasksPrefs by lazy { context.getSharedPreferences(TASK_TRACKING, Context.MODE_PRIVATE) }

    fun getActiveSmallestDisplacement(): Float {
        return remoteConfigPrefs.getFloat(ACTIVE_SMALLEST_DISPLACEMENT_KEY, ACTIVE_SMALLEST_DISPLACEMENT_DEF)
    }

    /**
     * Returns 0 when never stored. The setter uses apply, so readers of these preferences see the
     * new value at once while the disk write happens in the background.
     */
    var completedTasksTimestamp: Long get() {
        return completedTasksPrefs.getLong(COMPLETED_TASKS_TIMESTAMP_KEY, COMPLETED_TASKS_TIMESTAMP_DEF)
    }
    set(value) {
        completedTasksPrefs
                .edit()
                .putLong(COMPLETED_TASKS_TIMESTAMP_KEY, value)
                .apply()
    }

    fun getDefaultLocationUpdateIntervalMs(): Long {
        return remoteConfigPrefs.getLong(DEFAULT_LOCATION_UPDATE_INTERVAL_MS_KEY, DEFAULT_LOCATION_UPDATE_INTERVAL_MS_DEF)
    }

    fun getDefaultSmallestDisplacement(): Float {
        return remoteConfigPrefs.getFloat(DEFAULT_SMALLEST_DISPLACEMENT_KEY, DEFAULT_SMALLEST_DISPLACEMENT_DEF)
    }

    /**
     * Reads preferences only while the cache still holds -1, then serves the cached value.
     * setLatestProvisioningTime updates both the file and the cache, so the two stay equal when
     * every write goes through it.
     */
    fun getLatestProvisioningTime(): Long {
        if (cachedProvisioningTime == -1L) {
            cachedProvisioningTime = settingsPrefs.getLong(LATEST_PROVISIONING_TIME_KEY, LATEST_PROVISIONING_TIME_DEF)
        }

        return cachedProvisioningTime
    }

    fun getPluggedActiveLocationUpdateIntervalMs(): Long {
        return remoteConfigPrefs.getLong(
                PLUGGED_ACTIVE_LOCATION_UPDATE_INTERVAL_MS_KEY,
                PLUGGED_ACTIVE_LOCATION_UPDATE_INTERVAL_MS_DEF
        )
    }

    fun getPluggedActiveSmallestDisplacement(): Float {
        return remoteConfigPrefs.getFloat(
                PLUGGED_ACTIVE_SMALLEST_DISPLACEMENT_KEY,
                PLUGGED_ACTIVE_SMALLEST_DISPLACEMENT_DEF
        )
    }

    fun getPluggedDefaultLocationUpdateIntervalMs(): Long {
        return remoteConfigPrefs.getLong(
                PLUGGED_DEFAULT_LOCATION_UPDATE_INTERVAL_MS_KEY,
                PLUGGED_DEFAULT_LOCATION_UPDATE_INTERVAL_MS_DEF
        )
    }

    fun getPluggedDefaultSmallestDisplacement(): Float {
        return remoteConfigPrefs.getFloat(
                PLUGGED_DEFAULT_SMALLEST_DISPLACEMENT_KEY,
                PLUGGED_DEFAULT_SMALLEST_DISPLACEMENT_DEF
        )
    }

    /**
     * Like the other remote-config getters, this reads preferences on every access, so a value
     * stored by applyRemoteConfig is seen on the next call.
     */
    val pollInterval: Long get() {
        return remoteConfigPrefs.getLong(POLL_INTERVAL_KEY, POLL_INTERVAL_DEF)
    }

    fun getPushGpsInterval(): Long {
        return remoteConfigPrefs.getLong(PUSH_GPS_INTERVAL_KEY, PUSH_GPS_INTERVAL_DEF)
    }

    /**
     * Kotlin's default lazy mode is synchronized, so the ID is resolved at most once per instance
     * even with concurrent callers. Storing the result makes later instances and app restarts read
     * the same value instead of computing a new one.
     */
    private val deviceIdLazy: Lazy<String> = lazy {
        var id = settingsPrefs.getString(DEVICE_ID_KEY, null)
        // The ID is computed only when nothing is stored yet. If the DRM lookup fails, the random
        // UUID is stored in exactly the same way, so it becomes the permanent ID.
        if (id == null) {
            // Prefer the Widevine DRM device ID
            id = computeDrmDeviceId()
                ?: UUID.randomUUID().toString()  // fallback: random UUID
            settingsPrefs.edit().putString(DEVICE_ID_KEY, id).apply()
        }
        id
    }

    /**
     * The first call may touch preferences and MediaDrm; later calls return the value held by the
     * lazy delegate.
     */
    fun getDeviceId(): String = deviceIdLazy.value

    /**
     * Returns null on any exception so the caller can fall back to a UUID. The finally block
     * releases the MediaDrm object whether the lookup succeeded or not.
     */
    private fun computeDrmDeviceId(): String? {
        // This is the scheme UUID given to the MediaDrm constructor. If the device does not
        // support that scheme, the constructor throws and the catch below returns null.
        val widevineUuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
        var mediaDrm: MediaDrm? = null
        return try {
            mediaDrm = MediaDrm(widevineUuid)
            val rawId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // The raw ID is hashed with SHA-256 rather than stored as it is, which always yields a
            // 32-byte digest whatever the raw length.
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(rawId)
            // The 32 digest bytes become 64 lowercase hex characters.
            digest.digest().toHexString()
        } catch (_: Exception) {
            null
        } finally {
            // mediaDrm is still null when the constructor threw, so the ?. operator skips release
            // in that case.
            mediaDrm?.release()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, and negative bytes are formatted as unsigned.
     * For example, 0x0A gives "0a" and -1 gives "ff".
     */
    private fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

    /**
     * Defaults to true until remote config supplies a boolean pendoEnabled.
     */
    val isPendosEnabled: Boolean get() {
        return remoteConfigPrefs.getBoolean(PENDOSDK_ENABLED_KEY, PENDOSDK_ENABLED_DEF)
    }

    /**
     * The put helpers only stage a value on the given editor and return that same editor. Nothing
     * is written until the caller applies it, which lets applyRemoteConfig batch every field into
     * one commit.
     */
    private fun putPendosEnabled(editor: SharedPreferences.Editor, value: Boolean) =
            editor.putBoolean(PENDOSDK_ENABLED_KEY, value)

    private fun putPollInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(POLL_INTERVAL_KEY, value)

    /**
     * The value is written asynchronously with apply, and the cache is updated at once, so
     * getLatestProvisioningTime returns the new time immediately.
     */
    fun setLatestProvisioningTime(currentTimeMillis: Long) {
        settingsPrefs.edit().putLong(LATEST_PROVISIONING_TIME_KEY, currentTimeMillis).apply()
        cachedProvisioningTime = currentTimeMillis
    }

    fun getActivePushGpsInterval(): Long {
        return remoteConfigPrefs.getLong(ACTIVE_PUSH_GPS_INTERVAL_KEY, ACTIVE_PUSH_GPS_INTERVAL_DEF)
    }

    private fun putPushGpsInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(PUSH_GPS_INTERVAL_KEY, value)

    private fun putActiveDisplacement(editor: SharedPreferences.Editor, value: Float) =
            editor.putFloat(ACTIVE_SMALLEST_DISPLACEMENT_KEY, value)

    private fun putActiveLocationInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(ACTIVE_LOCATION_UPDATE_INTERVAL_MS_KEY, value)

    /**
     * Clears only the task-tracking file, which resets completedTasksTimestamp to 0. The device
     * ID, the provisioning time and all remote config values are kept.
     */
    fun clearSettings() {
        completedTasksPrefs
                .edit()
                .clear()
                .apply()
    }

    private fun putActivePushGpsInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(ACTIVE_PUSH_GPS_INTERVAL_KEY, value)

    private fun putDefaultDisplacement(editor: SharedPreferences.Editor, value: Float) =
            editor.putFloat(DEFAULT_SMALLEST_DISPLACEMENT_KEY, value)

    private fun putPluggedActiveDisplacement(editor: SharedPreferences.Editor, value: Float) =
            editor.putFloat(PLUGGED_ACTIVE_SMALLEST_DISPLACEMENT_KEY, value)

    private fun putPluggedActiveLocationInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(PLUGGED_ACTIVE_LOCATION_UPDATE_INTERVAL_MS_KEY, value)

    private fun putPluggedDefaultDisplacement(editor: SharedPreferences.Editor, value: Float) =
            editor.putFloat(PLUGGED_DEFAULT_SMALLEST_DISPLACEMENT_KEY, value)

    private fun putPluggedDefaultLocationInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(PLUGGED_DEFAULT_LOCATION_UPDATE_INTERVAL_MS_KEY, value)

    private fun putDefaultLocationInterval(editor: SharedPreferences.Editor, value: Long) =
            editor.putLong(DEFAULT_LOCATION_UPDATE_INTERVAL_MS_KEY, value)

    /**
     * Each top-level field is handled in its own try block, so a field with the wrong JSON type is
     * logged and skipped while the others still apply. Keys missing from the body leave their
     * stored values unchanged, so a partial body updates only the values it contains.
     */
    fun applyRemoteConfig(body: JsonObject?) {

        // A null body writes nothing and logs nothing.
        if (body == null) return

        var editor = remoteConfigPrefs.edit()

        try {
            // getAsJsonPrimitive throws ClassCastException when the member is an object, an array
            // or JSON null, and the catch handles that case. A string primitive does not throw,
            // but it fails the isBoolean check and is ignored.
            val pendosEnabled = body.getAsJsonPrimitive("pendoEnabled")
            if (pendosEnabled?.isBoolean == true)
                editor = putPendosEnabled(editor, pendosEnabled.asBoolean)
        }catch (e: ClassCastException){
            TelrinexLogger.getInstance().e("SDK:SDKSharedPreferences","Wrong Remote config pendoEnabled data $e")
        }

        try {
            val pollInterval = body.getAsJsonPrimitive("pollInterval")
            // Only numeric primitives are accepted. A string such as "180000" is ignored rather
            // than parsed.
            if (pollInterval?.isNumber == true)
                editor = putPollInterval(editor, pollInterval.asLong)
        }catch (e: ClassCastException){
            TelrinexLogger.getInstance().e("SDK:SDKSharedPreferences","Wrong Remote config pollInterval data $e")
        }

        try {
            val pushLocationInterval = body.getAsJsonPrimitive("pushLocationInterval")
            if (pushLocationInterval?.isNumber == true) {
                editor = putPushGpsInterval(editor, pushLocationInterval.asLong)
            }
        }catch (e: ClassCastException){
            TelrinexLogger.getInstance().e("SDK:SDKSharedPreferences","Wrong Remote config pushLocationInterval data $e")
        }

        try {
            val activePushLocationInterval =
                    body.getAsJsonPrimitive("activePushLocationInterval")
            if (activePushLocationInterval?.isNumber == true) {
                editor = putActivePushGpsInterval(editor, activePushLocationInterval.asLong)
            }
        }catch (e: ClassCastException){
            TelrinexLogger.getInstance().e("SDK:SDKSharedPreferences","Wrong Remote config activePushLocationInterval data $e")
        }

        try {
            // The sub-keys map onto the stored displacement keys: idle to DEFAULT, active to
            // ACTIVE, pluggedInIdle to PLUGGED_DEFAULT and pluggedInActive to PLUGGED_ACTIVE.
            // Values staged before a later sub-key throws stay on the editor. For example, with
            // idle set to 3 and active set to an object, idle is saved and both pluggedIn values
            // are skipped.
            val minimumDisplacement = body.getAsJsonObject("minimumDisplacement")
            if (minimumDisplacement != null) {
                var jsonPrimitive = minimumDisplacement.getAsJsonPrimitive("idle")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putDefaultDisplacement(editor, jsonPrimitive.asFloat)
                }
                jsonPrimitive = minimumDisplacement.getAsJsonPrimitive("active")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putActiveDisplacement(editor, jsonPrimitive.asFloat)
                }
                jsonPrimitive =
                        minimumDisplacement.getAsJsonPrimitive("pluggedInIdle")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putPluggedDefaultDisplacement(editor, jsonPrimitive.asFloat)
                }
                jsonPrimitive =
                        minimumDisplacement.getAsJsonPrimitive("pluggedInActive")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putPluggedActiveDisplacement(editor, jsonPrimitive.asFloat)
                }
            }
        }catch (e: ClassCastException){
            TelrinexLogger.getInstance().e("SDK:SDKSharedPreferences","Wrong Remote config minimumDisplacement data $e")
        }

        try {
            // Uses the same sub-key mapping as minimumDisplacement, here for the interval keys
            // read by the default, active and plugged getters. The same partial-staging behaviour
            // applies when a later sub-key throws.
            val locationInterval = body.getAsJsonObject("locationUpdateInterval")
            if (locationInterval != null) {
                var jsonPrimitive  = locationInterval.getAsJsonPrimitive("idle")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putDefaultLocationInterval(editor, jsonPrimitive.asLong)
                }

                jsonPrimitive  = locationInterval.getAsJsonPrimitive("active")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putActiveLocationInterval(editor, jsonPrimitive.asLong)
                }

                jsonPrimitive  = locationInterval.getAsJsonPrimitive("pluggedInIdle")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putPluggedDefaultLocationInterval(editor, jsonPrimitive.asLong)
                }

                jsonPrimitive  = locationInterval.getAsJsonPrimitive("pluggedInActive")
                if (jsonPrimitive?.isNumber == true) {
                    editor = putPluggedActiveLocationInterval(editor, jsonPrimitive.asLong)
                }
            }
        }catch (e: ClassCastException) {
            TelrinexLogger.getInstance().e("SDK:SDKSharedPreferences","Wrong Remote config locationUpdateInterval data $e")
        }

        // This single apply commits every staged value together and returns without waiting for
        // the disk write. If no field was accepted, the editor is empty and the stored values stay
        // as they were.
        editor.apply()
    }

    /**
     * Reads the key written from the active entry of locationUpdateInterval.
     */
    fun getActiveLocationUpdateInterval(): Long {
        return remoteConfigPrefs.getLong(ACTIVE_LOCATION_UPDATE_INTERVAL_MS_KEY, ACTIVE_LOCATION_UPDATE_INTERVAL_MS_DEF)
    }

    companion object {
        /**
         * The shared preferences file used for settings related to the SDK.
         */
        private const val SETTINGS = "TelrinexSettings"

        /**
         * The shared preferences file used for remote configuration.
         */
        private const val REMOTE_CONFIG = "TelrinexRemoteConfig"

        /**
         * The shared preferences file used for tracking completed tasks.
         */
        private const val TASK_TRACKING = "CompletedTasks"

        /**
         * The stored timestamp used for tracking completed tasks.
         */
        private const val COMPLETED_TASKS_TIMESTAMP_KEY = "COMPLETED_TASKS_TIMESTAMP_V7"
        private const val COMPLETED_TASKS_TIMESTAMP_DEF = 0L

        /**
         * The latest time the provisioning process was executed.
         */
        private const val LATEST_PROVISIONING_TIME_KEY = "LATEST_PROVISIONING_TIME"
        /**
         * Returned before any provisioning time has been recorded.
         */
        private const val LATEST_PROVISIONING_TIME_DEF = 0L

        /**
         * The identifier assigned to this device.
         *
         * Derived from the Widevine DRM unique ID when available, otherwise a random UUID. The ID
         * is stored here once computed.
         */
        private const val DEVICE_ID_KEY = "DEVICE_ID"

        private const val ACTIVE_SMALLEST_DISPLACEMENT_KEY = "ACTIVE_SMALLEST_DISPLACEMENT"
        private const val ACTIVE_SMALLEST_DISPLACEMENT_DEF = 5.0f

        private const val DEFAULT_LOCATION_UPDATE_INTERVAL_MS_KEY = "DefaultLocationUpdateIntervalMs"
        /**
         * Interval defaults are in milliseconds, so 30_000L is 30 seconds.
         */
        private const val DEFAULT_LOCATION_UPDATE_INTERVAL_MS_DEF = 30_000L

        private const val DEFAULT_SMALLEST_DISPLACEMENT_KEY = "DEFAULT_SMALLEST_DISPLACEMENT"
        private const val DEFAULT_SMALLEST_DISPLACEMENT_DEF = 10.0f

        private const val POLL_INTERVAL_KEY = "PollInterval"
        /**
         * 180_000 ms is three minutes between polls until remote config overrides it.
         */
        private const val POLL_INTERVAL_DEF = 180_000L

        private const val PUSH_GPS_INTERVAL_KEY = "PushGPSInterval"
        private const val PUSH_GPS_INTERVAL_DEF = 30_000L

        private const val ACTIVE_PUSH_GPS_INTERVAL_KEY = "ActivePushGPSInterval"
        /**
         * The active push interval defaults to 5 seconds, against 30 seconds for the plain push
         * interval.
         */
        private const val ACTIVE_PUSH_GPS_INTERVAL_DEF = 5_000L

        private const val PLUGGED_DEFAULT_LOCATION_UPDATE_INTERVAL_MS_KEY = "PluggedDefaultLocationUpdateIntervalMs"
        /**
         * The plugged-in intervals default shorter than the unplugged ones: 5_000 against 30_000
         * for idle, and 2_500 against 5_000 for active.
         */
        private const val PLUGGED_DEFAULT_LOCATION_UPDATE_INTERVAL_MS_DEF = 5_000L

        private const val PLUGGED_ACTIVE_LOCATION_UPDATE_INTERVAL_MS_KEY = "PluggedActiveLocationUpdateIntervalMs"
        private const val PLUGGED_ACTIVE_LOCATION_UPDATE_INTERVAL_MS_DEF = 2_500L

        private const val PLUGGED_DEFAULT_SMALLEST_DISPLACEMENT_KEY = "PLUGGED_DEFAULT_SMALLEST_DISPLACEMENT"
        /**
         * The plugged-in displacement defaults are 1, lower than the idle default of 10 and the
         * active default of 5.
         */
        private const val PLUGGED_DEFAULT_SMALLEST_DISPLACEMENT_DEF = 1f

        private const val PLUGGED_ACTIVE_SMALLEST_DISPLACEMENT_KEY = "PLUGGED_ACTIVE_SMALLEST_DISPLACEMENT"
        private const val PLUGGED_ACTIVE_SMALLEST_DISPLACEMENT_DEF = 1f

        private const val PENDOSDK_ENABLED_KEY = "PENDOSDK_ENABLED"
        private const val PENDOSDK_ENABLED_DEF = true

        private const val ACTIVE_LOCATION_UPDATE_INTERVAL_MS_KEY = "ActiveLocationUpdateIntervalMs"
        private const val ACTIVE_LOCATION_UPDATE_INTERVAL_MS_DEF = 5_000L
    }
}
