/*
 * Immutable value for one queued event about a polygon, with required identity, type, text
 * timestamp, state and attempt count, and nullable fields for optional measurements; data-class
 * equality compares every field.
 */
package expo.modules.geomonitoring

data class GeoQueueRecord(
  val eventId: String,
  val eventType: String,
  val polygonId: String,
  val polygonName: String?,
  val occurredAt: String,
  val state: String,
  val attempts: Int,
  val classification: String?,
  val distanceToPolygonMeters: Double?,
  val targetIntervalSeconds: Double?,
  val actualIntervalSeconds: Double?,
  val sampleAgeSeconds: Double?,
  val accuracyMeters: Double?,
  val source: String?,
  val trigger: String?,
  val isTest: Boolean?,
)
