/*
 * Immutable value for one polygon zone: identity, enabled flag, coordinate ring, and distance and
 * time settings for proximity, hysteresis, dwell and cooldown.
 */
package expo.modules.geomonitoring

data class GeoPolygonZone(
  val id: String,
  val name: String,
  val enabled: Boolean,
  val ring: List<GeoCoordinate>,
  val proximityThresholdMeters: Double,
  val proximityIntervalSeconds: Double,
  val proximityMinDistanceDeltaMeters: Double,
  val hysteresisMeters: Double,
  val minimumDwellSeconds: Double,
  val cooldownSeconds: Double,
)
