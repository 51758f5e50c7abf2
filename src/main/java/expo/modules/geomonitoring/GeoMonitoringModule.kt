/*
 * Exposes two native location backends to JavaScript as the "GeoMonitoring" Expo module. Tracking
 * calls go to a shared TrackingEngine fetched on every call and pass the caller's promise straight
 * through. Monitoring calls use GeoMonitoringService and mostly return converted state maps.
 * Callbacks from both backends come back to JavaScript as events; the listeners are registered in
 * OnCreate and removed in OnDestroy. Every state conversion reads the queue records from the
 * service again instead of from the state object.
 */
package expo.modules.geomonitoring

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.core.os.bundleOf
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class GeoMonitoringModule : Module() {
  /**
   * Held in a property so that registerListener and unregisterListener receive the same lambda
   * object.
   */
  private val trackingListener = { state: Map<String, Any?> ->
    sendEvent("onTrackingStateChanged", state)
  }

  /**
   * Forwards service callbacks as module events and converts each payload to a Bundle first.
   */
  private val listener = object : GeoMonitoringService.Listener {
    override fun onStateChanged(state: GeoMonitoringState) = sendStateChanged(state)

    override fun onQueueChanged(record: GeoQueueRecord) {
      sendEvent(
        "onQueueChanged",
        record.toBundle()
      )
    }

    override fun onDiagnosticLog(entry: Map<String, Any?>) {
      sendEvent("onDiagnosticLog", entry.toDiagnosticBundle())
    }
  }

  /**
   * Builds a new GeoMonitoringService on every read, so separate uses within one call, such as
   * startMonitoring and the queueRecordMaps lookup inside toMap, get separate instances. Throws
   * IllegalStateException when no React context is attached.
   */
  private val service: GeoMonitoringService
    get() {
      val context = appContext.reactContext ?: throw IllegalStateException("React context is not available")
      return GeoMonitoringService(context)
    }

  override fun definition() = ModuleDefinition {
    Name("GeoMonitoring")
    Events("onMonitoringStateChanged", "onDiagnosticLog", "onQueueChanged", "onTrackingStateChanged")

    // restoreRemoteControl runs here and again each time an activity returns to the foreground.
    OnCreate {
      GeoMonitoringService.registerListener(listener)
      trackingEngine().registerListener(trackingListener)
      trackingEngine().restoreRemoteControl()
    }

    OnDestroy {
      GeoMonitoringService.unregisterListener(listener)
      trackingEngine().unregisterListener(trackingListener)
    }

    OnActivityEntersForeground {
      trackingEngine().restoreRemoteControl()
    }

    AsyncFunction("configureTracking") { configJson: String, promise: Promise ->
      trackingEngine().configure(configJson, promise)
    }

    AsyncFunction("startTracking") { promise: Promise ->
      trackingEngine().start(promise)
    }

    AsyncFunction("enableTrackingRemoteControl") { promise: Promise ->
      trackingEngine().enableRemoteControl(promise)
    }

    AsyncFunction("stopTracking") { promise: Promise ->
      trackingEngine().stop(promise)
    }

    AsyncFunction("getTrackingState") { promise: Promise ->
      trackingEngine().state(promise)
    }

    AsyncFunction("syncTracking") { promise: Promise ->
      trackingEngine().sync(promise)
    }

    AsyncFunction("injectTrackingLocation") { location: Map<String, Any?>, promise: Promise ->
      trackingEngine().inject(location, promise)
    }

    // Returns the service's resulting state as a map, not a confirmation flag.
    AsyncFunction("configure") { config: String ->
      service.configure(config).toMap()
    }

    // The wrapped promise ignores the permission result and resolves with the monitoring state
    // instead; rejections pass through unchanged.
    AsyncFunction("requestForegroundPermission") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(
        appContext.permissions,
        monitoringStatePromise(promise) { service.currentState() },
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
      )
    }

    // Which permissions are requested depends on the API level; see backgroundPermissions.
    AsyncFunction("requestBackgroundPermission") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(
        appContext.permissions,
        monitoringStatePromise(promise) { service.currentState() },
        *backgroundPermissions()
      )
    }

    // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not requested, and the promise resolves with
    // a fixed granted result in the same shape.
    AsyncFunction("requestTrackingNotificationPermission") { promise: Promise ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Permissions.askForPermissionsWithPermissionsManager(
          appContext.permissions,
          promise,
          Manifest.permission.POST_NOTIFICATIONS
        )
      } else {
        promise.resolve(
          mapOf(
            "granted" to true,
            "status" to "granted"
          )
        )
      }
    }

    // Resolves from the service callback rather than by returning a value, so the promise stays
    // pending until the service reports a state.
    AsyncFunction("startMonitoring") { promise: Promise ->
      service.startMonitoring { state: GeoMonitoringState ->
        promise.resolve(state.toMap())
      }
    }

    AsyncFunction("stopMonitoring") {
      service.stopMonitoring().toMap()
    }

    AsyncFunction("getMonitoringState") {
      service.currentState().toMap()
    }

    // Missing or non-numeric coordinates become 0.0 and accuracy becomes 999.0; capturedAt
    // defaults to the current UTC time and provider defaults to "test".
    AsyncFunction("injectTestLocation") { location: Map<String, Any?> ->
      val sample = GeoLocationSample(
        latitude = location.doubleValue("latitude") ?: 0.0,
        longitude = location.doubleValue("longitude") ?: 0.0,
        accuracyMeters = location.doubleValue("accuracyMeters") ?: 999.0,
        capturedAt = location["capturedAt"] as? String ?: nowIso(),
        provider = location["provider"] as? String ?: "test"
      )
      service.injectTestLocation(sample).toMap()
    }

    // Rejects any result outside the four listed strings before the service is called; for
    // example, "pending" throws IllegalArgumentException.
    AsyncFunction("simulateDelivery") { eventId: String, result: String ->
      if (result !in setOf("delivering", "delivered", "failed", "superseded")) {
        throw IllegalArgumentException(
          "simulateDelivery result must be delivering, delivered, failed, or superseded."
        )
      }
      service.simulateDelivery(eventId, result).toMap()
    }
  }

  /**
   * Throws when the React context is missing; otherwise TrackingEngine.get returns the instance
   * for that context.
   */
  private fun trackingEngine(): TrackingEngine {
    val context = appContext.reactContext ?: throw IllegalStateException("React context unavailable.")
    return TrackingEngine.get(context)
  }

  // Wraps a permission promise so that it resolves with the current monitoring state.
  private fun monitoringStatePromise(
    promise: Promise,
    state: () -> GeoMonitoringState
  ): Promise {
    // state() is evaluated only when resolve is called, so the map reflects the state after the
    // permission prompt finishes.
    return object : Promise {
      override fun resolve(value: Any?) {
        promise.resolve(state().toMap())
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        promise.reject(code, message, cause)
      }
    }
  }

  /**
   * On API 29 (Q) and later, only ACCESS_BACKGROUND_LOCATION is requested. Earlier versions
   * request fine and coarse location instead.
   */
  private fun backgroundPermissions(): Array<String> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
  }

  private fun sendStateChanged(state: GeoMonitoringState) {
    sendEvent("onMonitoringStateChanged", state.toBundle())
  }

  /**
   * queueRecords comes from a fresh service at conversion time, not from a field of this state.
   */
  private fun GeoMonitoringState.toMap(): Map<String, Any?> = mapOf(
    "enabled" to enabled,
    "permission" to permission,
    "registeredGeofences" to registeredGeofences,
    "pendingEvents" to pendingEvents,
    "queueRecords" to service.queueRecordMaps(),
    "lastClassification" to lastClassification,
    "lastDistanceToPolygonMeters" to lastDistanceToPolygonMeters,
    "lastNativeTrigger" to lastNativeTrigger
  )

  /**
   * Mirrors the record's sixteen fields under the same keys that Map.toBundle reads.
   */
  private fun GeoQueueRecord.toBundle(): Bundle = bundleOf(
    "eventId" to eventId,
    "eventType" to eventType,
    "polygonId" to polygonId,
    "polygonName" to polygonName,
    "occurredAt" to occurredAt,
    "state" to state,
    "attempts" to attempts,
    "classification" to classification,
    "distanceToPolygonMeters" to distanceToPolygonMeters,
    "targetIntervalSeconds" to targetIntervalSeconds,
    "actualIntervalSeconds" to actualIntervalSeconds,
    "sampleAgeSeconds" to sampleAgeSeconds,
    "accuracyMeters" to accuracyMeters,
    "source" to source,
    "trigger" to trigger,
    "isTest" to isTest
  )

  /**
   * Event version of toMap. Each queue record map becomes a nested Bundle, collected into an
   * ArrayList.
   */
  private fun GeoMonitoringState.toBundle(): Bundle = bundleOf(
    "enabled" to enabled,
    "permission" to permission,
    "registeredGeofences" to registeredGeofences,
    "pendingEvents" to pendingEvents,
    "queueRecords" to ArrayList(service.queueRecordMaps().map { it.toBundle() }),
    "lastClassification" to lastClassification,
    "lastDistanceToPolygonMeters" to lastDistanceToPolygonMeters,
    "lastNativeTrigger" to lastNativeTrigger
  )

  /**
   * Copies a fixed set of sixteen keys; any key missing from the map is written as a null entry,
   * and extra keys are dropped.
   */
  private fun Map<String, Any?>.toBundle(): Bundle = bundleOf(
    "eventId" to this["eventId"],
    "eventType" to this["eventType"],
    "polygonId" to this["polygonId"],
    "polygonName" to this["polygonName"],
    "occurredAt" to this["occurredAt"],
    "state" to this["state"],
    "attempts" to this["attempts"],
    "classification" to this["classification"],
    "distanceToPolygonMeters" to this["distanceToPolygonMeters"],
    "targetIntervalSeconds" to this["targetIntervalSeconds"],
    "actualIntervalSeconds" to this["actualIntervalSeconds"],
    "sampleAgeSeconds" to this["sampleAgeSeconds"],
    "accuracyMeters" to this["accuracyMeters"],
    "source" to this["source"],
    "trigger" to this["trigger"],
    "isTest" to this["isTest"]
  )

  /**
   * Keeps only occurredAt, level and message; any other entry keys are not sent.
   */
  private fun Map<String, Any?>.toDiagnosticBundle(): Bundle = bundleOf(
    "occurredAt" to this["occurredAt"],
    "level" to this["level"],
    "message" to this["message"]
  )

  /**
   * The Number branch also covers types not listed above, such as Short. A String like "1.5" is
   * not a Number, so it returns null and the caller's default applies.
   */
  private fun Map<String, Any?>.doubleValue(key: String): Double? = when (val value = this[key]) {
    is Double -> value
    is Float -> value.toDouble()
    is Int -> value.toDouble()
    is Long -> value.toDouble()
    is Number -> value.toDouble()
    else -> null
  }

  /**
   * Creates a new formatter on each call, set to UTC, and appends a literal Z after the
   * milliseconds.
   */
  private fun nowIso(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())
}
