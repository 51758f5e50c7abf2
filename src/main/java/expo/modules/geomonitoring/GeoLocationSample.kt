package expo.modules.geomonitoring

/**
 * GeoLocationSample - Amostra de localização com metadados de precisão.
 */
data class GeoLocationSample(
  val latitude: Double,
  val longitude: Double,
  val accuracyMeters: Double,
  val capturedAt: String,
  val provider: String,
)
