package com.telrinex.internal

import android.location.Location
import com.telrinex.sdk.internal.api.requestObjects.LocationContainer

/**
 * locations and timestamps are parallel lists; every add or remove must touch both at the same
 * index.
 */
internal class LocationBuffer {

  private companion object {
    /**
     * 4096 entries.
     */
    const val MAXIMUM_LOCATION_COUNT = 1 shl 12
  }

  private val locations: MutableList<Location> = mutableListOf()
  private val timestamps: MutableList<Long> = mutableListOf()
  private var counter: Int = 0

  @Synchronized
  fun add(location: Location) {
    if (locations.size > 0) removeExpired()
    // When full, one entry is evicted before appending, so size never exceeds 4096.
    if (locations.size >= MAXIMUM_LOCATION_COUNT) advanceAndEvict()
    append(location)
  }

  /** Removes all expired locations from the buffer. */
  @Synchronized
  private fun removeExpired() {
    if (timestamps.size <= 0) return
    // Timestamps are in insertion order. If the oldest is fresh nothing is expired, and if the
    // newest is expired everything is.
    if (!isExpired(timestamps[0])) return
    if (isExpired(timestamps[timestamps.size - 1])) { clear(); return }
    var i = 0
    while (i < locations.size && isExpired(timestamps[i])) i++
    removeFirst(i)
  }

  /** Moves the eviction offset forward by 2 and removes the location at that offset. */
  @Synchronized
  private fun advanceAndEvict() {
    // Steps by 2 modulo 4096 (2, 4, 6, ...), thinning the buffer across its length instead of
    // always dropping the oldest.
    counter = (counter + 2) % MAXIMUM_LOCATION_COUNT
    removeAt(counter)
  }

  /** Clears the entire buffer. */
  @Synchronized
  fun clear() {
    counter = 0
    locations.clear()
    timestamps.clear()
  }

  @Synchronized
  fun toContainers(): List<LocationContainer> {
    removeExpired()
    val epoch = System.currentTimeMillis()
    return locations.mapIndexed { i, cur ->
      LocationContainer(
        offsetTime = (timestamps[i] - epoch).toSeconds(),
        location = listOf(cur.longitude, cur.latitude),
        isMocked = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && cur.isMock ||
          android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && cur.isFromMockProvider) &&
          !(cur.provider != null && cur.provider == "MY_PROVIDER"),
        altitude = cur.altitude,
        bearing = cur.bearing.toDouble(),
        speed = cur.speed.toDouble()
      )
    }
  }

  fun hasLocations(): Boolean {
    return locations.size > 0
  }

  fun trimExpired() {
    removeExpired()
  }

  // Whole seconds; the fraction is dropped before the conversion.
  private fun Long.toSeconds(): Double = (this / 1000).toDouble()

  private fun isExpired(time: Long): Boolean =
    time <= System.currentTimeMillis() - 24*60*60*1000L // Millis in 1 day

  @Synchronized
  private fun removeAt(index: Int) {
    locations.removeAt(index)
    timestamps.removeAt(index)
  }

  /** Performs operations without a bounds check. */
  @Synchronized
  private fun append(location: Location) {
    locations.add(location)
    timestamps.add(System.currentTimeMillis())
  }

  /**
   * Removes the first locations (the expired ones, or the ones a batch sent) from the buffer.
   * @param lastIndex The largest index of the location from the location buffer (the first element
   *                  in the list of locations to keep) to remove up until
   */
  @Synchronized
  fun removeFirst(lastIndex: Int) {
    for (i in 0..<minOf(lastIndex, locations.size)) {
      locations.removeAt(0)
      timestamps.removeAt(0)
    }
  }
}
