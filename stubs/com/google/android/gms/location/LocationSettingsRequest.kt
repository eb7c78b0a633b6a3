// Stand-in for Play services' LocationSettingsRequest and its Builder.
package com.google.android.gms.location

/**
 * The requests are dropped here, unlike Play services.
 */
class LocationSettingsRequest private constructor(requests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder = apply { requests.add(request) }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}
