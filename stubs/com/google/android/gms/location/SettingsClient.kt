// Stand-in for Play services' SettingsClient: checks LocationManager instead of the Play services app.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Passes when location is on; else RESOLUTION_REQUIRED, or SETTINGS_CHANGE_UNAVAILABLE on a device without providers. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> = when {
        locationManager.isLocationEnabled -> Tasks.forResult(LocationSettingsResponse())
        locationManager.allProviders.isEmpty() ->
            Tasks.forException(ApiException(Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)))
        else -> Tasks.forException(ApiException(Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED)))
    }
}
