// Stand-in for Play services' LocationSettingsStatusCodes (same values as the library).
package com.google.android.gms.location

import com.google.android.gms.common.api.CommonStatusCodes

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}
