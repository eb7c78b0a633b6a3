/*
 * Keeps per-task location-tracking statistics in one LocationTrackingModel stored in the Room
 * database. For each location, recordLocation reads the stored row and updates the gap, distance,
 * accuracy and mock counts. It also folds in the network success and failure counts that the
 * record and add methods gather, then saves the result through saveEntity. Saves run on the app
 * scope, and each new save cancels the one before it, so only the latest write is sure to be
 * attempted. pause drops the pending save and turns recordLocation into a no-op until resume or a
 * completed save clears the flag.
 */
package com.telrinex.internal

import android.location.Location
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.locationTracking.locationTrackingData.LocationTrackingEntity
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import com.telrinex.sdk.internal.unreleasedInterfaces.LocationTrackingModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single
import java.util.concurrent.CancellationException
import kotlin.math.abs

@Single
internal class LocationTrackingCache constructor(
  private val db: TelrinexRoomDatabase,
  private val coroutineAppScope: CoroutineScope,
  private val sdkSharedPreferences: SdkSettings) {

  public companion object {
    private const val TAG = "SDK:LocationTrackingCacheManager"
  }

  /**
   * The last model built by recordLocation or setDistance. It stays null until the first location
   * is recorded, and until then setDistance does nothing.
   */
  private var currentModel : LocationTrackingModel? = null
  private var mockedCount: Int = 0
  /**
   * Counts events since the last recordLocation, which adds them to the model and zeroes them.
   */
  private var httpSuccesses = 0
  private var httpFailures = 0
  private var batchSuccesses = 0
  private var batchFailures = 0
  private var websocketSuccesses = 0
  private var websocketFailures = 0
  /**
   * Copied into the model on each record. It is set true by resetCounters or when a fresh model is
   * created, and nothing here sets it back to false.
   */
  private var appNotKilledSinceStart = false
  private var pendingSave: Job? = null
  private var paused = false

  // Cancels any pending save and stores the entity in the background.
  @Synchronized
  public fun saveEntity(data: LocationTrackingEntity) {
    pendingSave?.cancel()
    pendingSave = coroutineAppScope.launch {
      try {
        db.getLocationTrackingDao().insertData(locationTrackingEntity = data)
      } catch (e: CancellationException) {
        // A cancelled insert leaves paused as it is; only an insert that completes clears it.
        return@launch
      }
      paused = false
    }
  }

  @Synchronized
  public fun resume() {
    this.paused = false
  }

  @Synchronized
  public fun pause() {
    // A pending save would clear paused once its insert completes, so it is dropped.
    pendingSave?.cancel()
    this.paused = true
  }

  public suspend fun recordLocation(location: Location, activeTaskId: String?) {
    // While paused or with no active task, nothing is read, counted or saved. Pending counters are
    // kept for a later call.
    if (paused || activeTaskId == null) {
      return
    }
    var data = db.getLocationTrackingDao().getLocationTracking()
    // The stored row is reused only if it is the sole row and belongs to the active task.
    // Otherwise a fresh model starts with its previous timestamp set to now, so its first gap is
    // about 0 ms.
    val model = if (data.size == 1 && data.first().data.tTaskId == activeTaskId) {
      data.first().data
    } else {
      TelrinexLogger.getInstance().e(
        TAG,
        "There should always be a task logged if using one device, this can also happen when http response during start task is lost"
      )
      val freshModel = LocationTrackingModel( tTaskId = activeTaskId, tPreviousTimestamp = System.currentTimeMillis())
      appNotKilledSinceStart = true
      freshModel.multipleDevices = true
      freshModel
    }
    // Provisioning after the task started also flags multipleDevices. For example, a provisioning
    // time of 5000 against a taskStartedTimestamp of 4000 sets it.
    if (sdkSharedPreferences.getLatestProvisioningTime() > model.taskStartedTimestamp) {
      model.multipleDevices = true
    }
    val previousTimestamp = model.tPreviousTimestamp
    val timestamp = System.currentTimeMillis()
    val diff = timestamp - previousTimestamp

    // Gaps come from wall-clock time, so abs also counts a backwards clock jump by its size.
    model.gapLargest = maxOf(model.gapLargest, abs(diff))
    model.totalLocations = model.totalLocations + 1
    // The bands overlap. A 45 000 ms gap increments gap10plusSec and gap30plusSec but not
    // gap60plusSec, and a gap of exactly 10 000 ms counts in none.
    if (previousTimestamp + 10_000 < timestamp) {
      model.gap10plusSec = model.gap10plusSec + 1
    }
    if (previousTimestamp + 30_000 < timestamp) {
      model.gap30plusSec = model.gap30plusSec + 1
    }
    if (previousTimestamp + 60_000 < timestamp) {
      model.gap60plusSec = model.gap60plusSec + 1
    }
    if (previousTimestamp + 300_000 < timestamp) {
      model.gap300plusSec = model.gap300plusSec + 1
    }
    // -1 means no first location yet, so only the first gap is kept.
    if (model.firstLocationInMs == -1L) {
      model.firstLocationInMs = abs(diff)
    }
    model.tPreviousTimestamp = timestamp
    // A fix with accuracy worse than 50 m is only counted and never moves the anchor point. A fix
    // that reports no accuracy is treated as good.
    if (location.hasAccuracy() && location.accuracy > 50f) {
      model.accuracyMoreThan50Count = model.accuracyMoreThan50Count + 1
    } else {
      // A longitude of 0.0 is read as no anchor yet, so the first good fix becomes the anchor.
      if (model.tLongitude == 0.0) {
        model.tLongitude = location.longitude
        model.tLatitude = location.latitude
      } else {
        val oldLocation = Location("MY_PROVIDER")
        oldLocation.latitude = model.tLatitude
        oldLocation.longitude = model.tLongitude
        // Distance grows only in steps of 50 m or more from the anchor, and the anchor then moves.
        // For example, fixes 30 m and then 60 m from the anchor add 60, not 90, and toLong drops
        // any fraction.
        if (oldLocation.distanceTo(location) >= 50f) {
          model.totalDistance = model.totalDistance + oldLocation.distanceTo(location).toLong()
          model.tLongitude = location.longitude
          model.tLatitude = location.latitude
        }
      }
    }
    // The mock check uses isMock from API 31 (S) onward and isFromMockProvider before that. Fixes
    // whose provider is MY_PROVIDER are not counted.
    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && location.isMock ||
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && location.isFromMockProvider)
      && (location.provider == null || location.provider != "MY_PROVIDER")) {
      model.mockedLocationsCount = model.mockedLocationsCount + 1
    }
    mockedCount = model.mockedLocationsCount
    // Pending counters are folded into the model and zeroed under the lock the recorders take, so
    // each event is added only once.
    synchronized(this) {
      model.httpSuccessCount = model.httpSuccessCount + httpSuccesses
      httpSuccesses = 0
      model.batchSuccessCount = model.batchSuccessCount + batchSuccesses
      batchSuccesses = 0
      model.httpFailedCount = model.httpFailedCount + httpFailures
      httpFailures = 0
      model.batchFailedCount = model.batchFailedCount + batchFailures
      batchFailures = 0
      model.websocketSuccessCount = model.websocketSuccessCount + websocketSuccesses
      websocketSuccesses = 0
      model.websocketFailedCount = model.websocketFailedCount + websocketFailures
      websocketFailures = 0
    }
    model.appNotKilledSinceTaskStarted = appNotKilledSinceStart
    currentModel = model

    // Stored with an empty taskId; the task is identified by the model's tTaskId.
    val entity = LocationTrackingEntity(taskId= "", data = model)
    saveEntity(data= entity)
  }

  /**
   * These counters change only under this object's lock, the same lock recordLocation holds while
   * folding and zeroing them.
   */
  @Synchronized
  public fun addBatchSuccesses(value: Int) {
    batchSuccesses = batchSuccesses + value
  }

  @Synchronized
  public fun addBatchFailure() {
    batchFailures = batchFailures + 1
  }

  @Synchronized
  public fun recordHttpSuccess() {
    this.httpSuccesses = this.httpSuccesses + 1
  }

  @Synchronized
  public fun recordHttpFailure() {
    this.httpFailures = this.httpFailures + 1
  }

  @Synchronized
  public fun recordWebsocketSuccess() {
    this.websocketSuccesses = this.websocketSuccesses + 1
  }

  @Synchronized
  public fun recordWebsocketFailure() {
    this.websocketFailures = this.websocketFailures + 1
  }

  /**
   * Clears only the pending counters and mockedCount. Totals already in the stored model are
   * untouched.
   */
  @Synchronized
  public fun resetCounters() {
    appNotKilledSinceStart = true
    mockedCount = 0
    httpSuccesses = 0
    httpFailures = 0
    websocketSuccesses = 0
    websocketFailures = 0
    batchSuccesses = 0
    batchFailures = 0
  }

  public fun setDistance(distance: Double) {
    val model = this.currentModel
    if (model != null) {
      // copy gives a new model carrying the server distance, which becomes currentModel and is
      // saved. The next recordLocation reads the stored row again.
      val updated = model.copy(estimatedServerDistance = distance)
      this.currentModel = updated
      val entity = LocationTrackingEntity(taskId= "", data = updated)
      saveEntity(data= entity)
    }
  }

  public fun getMockedCount(): Int {
    if (mockedCount == -1) {
      return 0
    }
    return mockedCount
  }

  public fun getCurrentModel(): LocationTrackingModel? {
    return currentModel
  }
}
