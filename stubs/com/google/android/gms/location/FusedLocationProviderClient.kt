// Stand-in for Play services' FusedLocationProviderClient: hands on to android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

@Suppress("DEPRECATION", "MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest last-known fix of the enabled providers, or null. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeListener(callback)
        // Uses GPS when it is on, else the best enabled provider, and ignores priority and
        // fastestInterval. Play services' fused provider instead picks its sources by the
        // request's priority.
        val provider = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
            else locationManager.getBestProvider(Criteria(), true) ?: LocationManager.GPS_PROVIDER
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        synchronized(listeners) { listeners[callback] = listener }
        locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        removeListener(callback)
        return Tasks.forResult(null)
    }

    private fun removeListener(callback: LocationCallback) {
        synchronized(listeners) { listeners.remove(callback) }?.let { locationManager.removeUpdates(it) }
    }

    private companion object {
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
