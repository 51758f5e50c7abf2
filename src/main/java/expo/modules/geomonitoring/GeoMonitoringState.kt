package expo.modules.geomonitoring

/**
 * GeoMonitoringState - Estado de monitorização.
 */
data class GeoMonitoringState(
  val enabled: Boolean = false,
  val permission: String = "unavailable",
  val registeredGeofences: Int = 0,
  val pendingEvents: Int = 0,
  val lastClassification: String? = null,
  val lastDistanceToPolygonMeters: Double? = null,
  val lastNativeTrigger: String? = null,
)
