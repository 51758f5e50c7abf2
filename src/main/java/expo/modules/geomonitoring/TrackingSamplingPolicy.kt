/*
 * Decides whether each location fix should be saved, and returns a new immutable policy with the
 * verdict, so the caller must keep the returned policy for the next call. Fixes coarser than 100 m
 * are saved only once the configured interval has passed since any save. Reliable fixes are
 * compared with an anchor fix to detect movement, and detected motion shortens the save interval
 * to at most 15 s for the next 90 s.
 */
package expo.modules.geomonitoring

data class TrackingSamplingPolicy(
  private val lastObservedAt: Long? = null,
  private val lastReliableSavedAt: Long? = null,
  private val lastPoorSavedAt: Long? = null,
  private val anchor: Sample? = null,
  private val movingUntil: Long = 0,
) {
  data class Sample(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val capturedAtMillis: Long,
    val speedMetersPerSecond: Double? = null,
  ) {
    /**
     * Fixes that are out of range, non-finite or have a non-positive timestamp are rejected before
     * any state changes.
     */
    val isValid get() =
      latitude.isFinite() && latitude in -90.0..90.0 &&
      longitude.isFinite() && longitude in -180.0..180.0 &&
      accuracy.isFinite() && accuracy in 0.0..10_000.0 &&
      capturedAtMillis > 0
  }

  data class Decision(val policy: TrackingSamplingPolicy, val shouldPersist: Boolean)

  fun evaluate(sample: Sample, configuredIntervalSeconds: Int): Decision {
    if (!sample.isValid) return Decision(this, false)
    /**
     * Duplicate or out-of-order timestamps are dropped, so lastObservedAt only increases.
     */
    if (lastObservedAt != null && sample.capturedAtMillis <= lastObservedAt) {
      return Decision(this, false)
    }

    var next = copy(lastObservedAt = sample.capturedAtMillis)
    val configuredInterval = configuredIntervalSeconds.coerceAtLeast(1).toLong() * 1_000L
    if (sample.accuracy > RELIABLE_ACCURACY_METERS) {
      // Poor fixes are timed against the newest save of either kind, so they never come more often
      // than the configured interval.
      val lastSavedAt = listOfNotNull(lastReliableSavedAt, lastPoorSavedAt).maxOrNull()
      val due = due(sample.capturedAtMillis, lastSavedAt, configuredInterval)
      return Decision(
        if (due) next.copy(lastPoorSavedAt = sample.capturedAtMillis) else next,
        due,
      )
    }

    /**
     * An anchor older than two minutes is ignored, which lets the current sample replace it as
     * anchor.
     */
    val reference = anchor?.takeIf {
      sample.capturedAtMillis - it.capturedAtMillis <= ANCHOR_MAX_AGE_MILLIS
    }
    val reportedMovement = sample.speedMetersPerSecond
      ?.takeIf { it.isFinite() }
      ?.let { it >= 0.8 } == true
    val coordinateMovement = reference?.let {
      val elapsed = (sample.capturedAtMillis - it.capturedAtMillis) / 1_000.0
      val distance = distanceMeters(it, sample)
      // For example, anchor accuracy 10 m and sample accuracy 8 m need more than 18 m; 20 m over
      // 30 s is 0.67 m/s, so it counts as moving.
      elapsed > 0 &&
      distance > maxOf(15.0, it.accuracy + sample.accuracy) &&
      distance / elapsed >= 0.5
    } == true

    if (reportedMovement || coordinateMovement) {
      next = next.copy(anchor = sample, movingUntil = sample.capturedAtMillis + MOVEMENT_HOLD_MILLIS)
    } else if (reference == null) {
      next = next.copy(anchor = sample)
    }

    /**
     * While moving, a configured 60 s interval becomes 15 s.
     */
    val interval = if (sample.capturedAtMillis <= next.movingUntil) {
      minOf(configuredInterval, MOVING_INTERVAL_MILLIS)
    } else configuredInterval
    val due = due(sample.capturedAtMillis, lastReliableSavedAt, interval)
    return Decision(
      if (due) next.copy(lastReliableSavedAt = sample.capturedAtMillis) else next,
      due,
    )
  }

  /**
   * With a 15 s interval, the 500 ms tolerance makes a fix 14.5 s after the last save due.
   */
  private fun due(now: Long, previous: Long?, interval: Long) =
    previous == null || now - previous + TIMING_TOLERANCE_MILLIS >= interval

  // Haversine distance on a sphere with the mean Earth radius.
  private fun distanceMeters(a: Sample, b: Sample): Double {
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val haversine =
      kotlin.math.sin(dLat / 2) * kotlin.math.sin(dLat / 2) +
      kotlin.math.cos(Math.toRadians(a.latitude)) *
      kotlin.math.cos(Math.toRadians(b.latitude)) *
      kotlin.math.sin(dLon / 2) * kotlin.math.sin(dLon / 2)
    return 2 * 6_371_000 * kotlin.math.asin(kotlin.math.sqrt(haversine.coerceIn(0.0, 1.0)))
  }

  companion object {
    const val RELIABLE_ACCURACY_METERS = 100.0
    const val MOVING_INTERVAL_MILLIS = 15_000L
    private const val MOVEMENT_HOLD_MILLIS = 90_000L
    private const val ANCHOR_MAX_AGE_MILLIS = 2 * 60_000L
    private const val TIMING_TOLERANCE_MILLIS = 500L

    /**
     * A configured 60 s gives 15 000 ms, and 0 is raised to 1 000 ms.
     */
    fun observationIntervalMillis(configuredIntervalSeconds: Int): Long =
      minOf(configuredIntervalSeconds.coerceAtLeast(1).toLong() * 1_000L, MOVING_INTERVAL_MILLIS)
  }
}
