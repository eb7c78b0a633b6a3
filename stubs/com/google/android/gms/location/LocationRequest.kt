// Stand-in for Play services' LocationRequest (the deprecated create()-and-setters form).
package com.google.android.gms.location

class LocationRequest private constructor() {
    var interval: Long = 3_600_000L
    var fastestInterval: Long = 600_000L
    var priority: Int = 102 // balanced power accuracy
    var smallestDisplacement: Float = 0f

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}
