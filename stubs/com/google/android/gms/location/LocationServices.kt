// Stand-in for Play services' LocationServices (the entry point to the fused location provider and its settings client).
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}
