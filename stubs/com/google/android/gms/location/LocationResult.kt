// Stand-in for Play services' LocationResult: the fixes delivered in one callback, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}
