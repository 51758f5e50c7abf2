package expo.modules.geomonitoring

import android.content.Context

// SKELETON: filled by the geo monitoring work (issue 3).
class GeoMonitoringService(private val context: Context) {
  interface Listener {
    fun onStateChanged(state: GeoMonitoringState)

    fun onQueueChanged(record: GeoQueueRecord)

    fun onDiagnosticLog(entry: Map<String, Any?>)
  }

  companion object {
    fun registerListener(listener: Listener) {}

    fun unregisterListener(listener: Listener) {}
  }

  fun configure(json: String): GeoMonitoringState = TODO()

  fun currentState(): GeoMonitoringState = TODO()

  fun startMonitoring(callback: (GeoMonitoringState) -> Unit): Unit = TODO()

  fun stopMonitoring(): GeoMonitoringState = TODO()

  fun injectTestLocation(sample: GeoLocationSample): GeoMonitoringState = TODO()

  fun simulateDelivery(eventId: String, result: String): GeoMonitoringState = TODO()

  fun queueRecordMaps(): List<Map<String, Any?>> = TODO()

  fun recordNativeGeofenceTrigger(trigger: String, onInterpreted: () -> Unit): Unit = TODO()
}
