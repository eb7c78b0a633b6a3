package com.telrinex.sdk.managers

import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.dataModels.OnDutyResponse
import com.telrinex.sdk.dataModels.UpdateDriverResponse
import com.telrinex.sdk.internal.SdkKoinHolder

import kotlinx.coroutines.flow.Flow

/**
 * driver is the value at read time, and driverFlow carries later updates. setDriverOnDutyStatus
 * and updateDriver return a response object to check. uploadDriverProfilePhoto returns nothing.
 */
interface DriverManager {
    /**
     * Get an object of Driver which provides live data about the authenticated Driver.
     * @return Current data about the authenticated driver.
     */
    val driver: Driver

    /**
     * Get a Flow of object Driver with live data about the authenticated Driver.
     * @return Flow of Driver object with the current data.
     */
    val driverFlow: Flow<Driver?>

    /**
     * Set the driver status on duty or off duty.
     *
     * @param onDuty Boolean value to set driver duty status: TRUE for on duty, FALSE for off duty.
     * @return [OnDutyResponse] value indicating if the operation was successfully completed.
     */
    suspend fun setDriverOnDutyStatus(onDuty: Boolean): OnDutyResponse

    /**
     * Update driver information.
     *
     * @param driver Driver object with new information.
     * @return [UpdateDriverResponse] value indicating if the operation was successfully completed.
     */
    suspend fun updateDriver(driver: Driver): UpdateDriverResponse

    /**
     * Upload driver profile photo.
     *
     * @param filePath Path where the image is stored.
     */
    suspend fun uploadDriverProfilePhoto(filePath: String)

    /**
     * instance is resolved anew through SdkKoinHolder on every read.
     */
    companion object {
        // The type argument is inferred from DriverManager.
        val instance: DriverManager
            get() = SdkKoinHolder.getKoin().get()
    }
}
