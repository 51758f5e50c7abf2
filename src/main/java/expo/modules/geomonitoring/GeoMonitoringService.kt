package expo.modules.geomonitoring

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

// Geo monitoring; its state lives in SharedPreferences, so each new instance sees it.
class GeoMonitoringService(private val context: Context) {
  interface Listener {
    fun onStateChanged(state: GeoMonitoringState)

    fun onQueueChanged(record: GeoQueueRecord)

    fun onDiagnosticLog(entry: Map<String, Any?>)
  }

  companion object {
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val lock = Any()

    fun registerListener(listener: Listener) {
      listeners += listener
    }

    fun unregisterListener(listener: Listener) {
      listeners -= listener
    }
  }

  private val prefs = context.getSharedPreferences("geo_monitoring", Context.MODE_PRIVATE)

  fun configure(json: String): GeoMonitoringState {
    val config = parse(json)
    prefs.edit().putString("config", json).apply()
    if (state().optBoolean("enabled")) register(config) {}
    return changed()
  }

  fun currentState(): GeoMonitoringState {
    val s = state()
    return GeoMonitoringState(
      s.optBoolean("enabled"), permission(), s.optInt("registered"),
      records().count { it.state != "delivered" && it.state != "superseded" },
      s.str("kind"), s.num("distance"), s.str("trigger"),
    )
  }

  fun startMonitoring(callback: (GeoMonitoringState) -> Unit) {
    val config = config()
    val reason = when {
      config == null -> "no configuration"
      !granted(Manifest.permission.ACCESS_FINE_LOCATION) -> "no precise location"
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ->
        "no background location"
      else -> return register(config, callback)
    }
    log("warn", "Monitoring not started: $reason.")
    callback(currentState())
  }

  fun stopMonitoring(): GeoMonitoringState {
    LocationServices.getGeofencingClient(context).removeGeofences(geofenceIntent())
    update { it.put("enabled", false).put("registered", 0) }
    return changed()
  }

  fun injectTestLocation(sample: GeoLocationSample): GeoMonitoringState = evaluate(sample, null, true)

  fun simulateDelivery(eventId: String, result: String): GeoMonitoringState {
    val record = synchronized(lock) {
      val queue = records()
      val i = queue.indexOfFirst { it.eventId == eventId }
      require(i >= 0) { "Unknown eventId $eventId." }
      queue[i] = queue[i].copy(state = result, attempts = queue[i].attempts + if (result == "delivering") 1 else 0)
      save(queue)
      queue[i]
    }
    listeners.forEach { it.onQueueChanged(record) }
    return changed()
  }

  fun queueRecordMaps(): List<Map<String, Any?>> = records().map { it.toMap() }

  fun recordNativeGeofenceTrigger(trigger: String, onInterpreted: () -> Unit) {
    update { it.put("trigger", trigger) }
    log("info", "Native geofence trigger $trigger.")
    changed()
    val manager = context.getSystemService(LocationManager::class.java)
    val interpret = { fresh: Location? ->
      try {
        val fix = fresh ?: manager!!.getProviders(true).mapNotNull(manager::getLastKnownLocation).maxByOrNull { it.time }
        if (fix == null) log("warn", "No location fix for $trigger.")
        else evaluate(
          GeoLocationSample(fix.latitude, fix.longitude, fix.accuracy.toDouble(), TrackingTimestamp.format(fix.time), fix.provider ?: "?"),
          trigger, false,
        )
      } catch (e: Exception) {
        log("error", "$trigger failed: ${e.message}")
      } finally {
        onInterpreted()
      }
    }
    try {
      val provider = listOf("fused", "gps", "network").first { it in manager!!.getProviders(true) }
      val executor = ContextCompat.getMainExecutor(context)
      LocationManagerCompat.getCurrentLocation(manager!!, provider, CancellationSignal(), executor) { interpret(it) }
    } catch (e: Exception) {
      interpret(null)
    }
  }

  private fun register(config: GeoMonitoringConfig, callback: (GeoMonitoringState) -> Unit) {
    val zones = config.polygons.filter { it.enabled }
    val failed = { e: Exception ->
      log("error", "Geofences not added: ${e.message}")
      callback(currentState())
    }
    try {
      val client = LocationServices.getGeofencingClient(context)
      client.removeGeofences(geofenceIntent())
      client.addGeofences(GeofencingRequest.Builder().addGeofences(zones.map(::geofence)).build(), geofenceIntent())
        .addOnSuccessListener {
          update { it.put("enabled", true).put("registered", zones.size) }
          log("info", "Registered ${zones.size} geofences.")
          callback(changed())
        }
        .addOnFailureListener(failed)
    } catch (e: Exception) {
      failed(e)
    }
  }

  // Centre: the vertices' mean; radius: the farthest vertex plus the proximity threshold.
  private fun geofence(zone: GeoPolygonZone): Geofence {
    val ring = zone.ring.distinct()
    val lat = ring.sumOf { it.latitude } / ring.size
    val lon = ring.sumOf { it.longitude } / ring.size
    val d = FloatArray(1)
    val radius = ring.maxOf { Location.distanceBetween(lat, lon, it.latitude, it.longitude, d); d[0] }
    return Geofence.Builder().setRequestId(zone.id)
      .setCircularRegion(lat, lon, (radius + zone.proximityThresholdMeters).toFloat())
      .setExpirationDuration(Geofence.NEVER_EXPIRE)
      .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT).build()
  }

  private fun geofenceIntent(): PendingIntent = PendingIntent.getBroadcast(
    context, 0, Intent(context, GeoGeofenceReceiver::class.java),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
  )

  private fun evaluate(sample: GeoLocationSample, trigger: String?, isTest: Boolean): GeoMonitoringState {
    val at = Instant.parse(sample.capturedAt).toEpochMilli()
    val age = (System.currentTimeMillis() - at) / 1000.0
    val touched = mutableListOf<GeoQueueRecord>()
    synchronized(lock) {
      val s = state()
      val queue = records()
      val zones = s.optJSONObject("zones") ?: JSONObject()
      var nearest: Pair<String, Double>? = null
      for (zone in config()?.polygons.orEmpty().filter { it.enabled }) {
        val (inside, edge) = measure(zone, sample)
        val distance = if (inside) 0.0 else edge
        val kind = if (inside) "inside" else if (edge <= zone.proximityThresholdMeters) "near" else "outside"
        if (nearest == null || distance < nearest.second) nearest = kind to distance
        val z = zones.optJSONObject(zone.id) ?: JSONObject().also { zones.put(zone.id, it) }
        fun event(type: String, target: Double? = null, actual: Double? = null) = GeoQueueRecord(
          UUID.randomUUID().toString(), type, zone.id, zone.name, sample.capturedAt, "pending", 0, kind, distance,
          target, actual, age, sample.accuracyMeters, sample.provider, trigger, isTest,
        ).let { queue += it; touched += it }
        // The side changes past the hysteresis, held for the dwell, after the cooldown.
        if (inside != z.optBoolean("inside") && edge >= zone.hysteresisMeters) {
          val since = z.optLong("since", at)
          z.put("since", since)
          val cooled = !z.has("changedAt") || at - z.getLong("changedAt") >= zone.cooldownSeconds * 1000
          if (at - since >= zone.minimumDwellSeconds * 1000 && cooled) {
            z.put("inside", inside).put("changedAt", at).remove("since")
            event(if (inside) "enter" else "exit")
          }
        } else {
          z.remove("since")
        }
        if (kind == "near") {
          val last = if (z.has("proximityAt")) z.getLong("proximityAt") else null
          val interval = last?.let { (at - it) / 1000.0 }
          val moved = last == null || abs(distance - z.getDouble("proximityDistance")) >= zone.proximityMinDistanceDeltaMeters
          if ((interval == null || interval >= zone.proximityIntervalSeconds) && moved) {
            queue.replaceAll {
              if (it.polygonId != zone.id || it.eventType != "proximity" || it.state != "pending") it
              else it.copy(state = "superseded").also(touched::add)
            }
            z.put("proximityAt", at).put("proximityDistance", distance)
            event("proximity", zone.proximityIntervalSeconds, interval)
          }
        }
      }
      s.put("zones", zones).put("kind", nearest?.first).put("distance", nearest?.second)
      save(queue, s)
    }
    touched.forEach { record -> listeners.forEach { it.onQueueChanged(record) } }
    return changed()
  }

  // Inside the ring, and the metres to its edge, on a flat projection around the sample.
  private fun measure(zone: GeoPolygonZone, sample: GeoLocationSample): Pair<Boolean, Double> {
    val m = 111_195.08 // metres per degree
    val points = zone.ring.map {
      (it.longitude - sample.longitude) * m * cos(Math.toRadians(sample.latitude)) to (it.latitude - sample.latitude) * m
    }
    var inside = false
    var edge = Double.MAX_VALUE
    for (i in points.indices) {
      val (ax, ay) = points[i]
      val (bx, by) = points[(i + 1) % points.size]
      if ((ay > 0) != (by > 0) && ax - ay * (bx - ax) / (by - ay) > 0) inside = !inside
      val dx = bx - ax
      val dy = by - ay
      val l = dx * dx + dy * dy
      val t = if (l > 0) (-(ax * dx + ay * dy) / l).coerceIn(0.0, 1.0) else 0.0
      edge = minOf(edge, hypot(ax + t * dx, ay + t * dy))
    }
    return inside to edge
  }

  private fun parse(json: String): GeoMonitoringConfig {
    val polygons = JSONObject(json).getJSONArray("polygons")
    return GeoMonitoringConfig(
      List(polygons.length()) { i ->
        val p = polygons.getJSONObject(i)
        val r = p.getJSONArray("ring")
        val ring = List(r.length()) { j -> r.getJSONArray(j).let { GeoCoordinate(it.getDouble(0), it.getDouble(1)) } }
        require(ring.distinct().size >= 3) { "A ring needs 3 points." }
        require(ring.all { abs(it.longitude) <= 180 && abs(it.latitude) <= 90 }) { "A coordinate is out of range." }
        GeoPolygonZone(
          p.getString("id"), p.getString("name"), p.getBoolean("enabled"), ring,
          p.getDouble("proximityThresholdMeters"), p.getDouble("proximityIntervalSeconds"),
          p.getDouble("proximityMinDistanceDeltaMeters"), p.getDouble("hysteresisMeters"),
          p.getDouble("minimumDwellSeconds"), p.getDouble("cooldownSeconds"),
        )
      },
    )
  }

  private fun config(): GeoMonitoringConfig? = prefs.getString("config", null)?.let(::parse)

  private fun permission() = when {
    context.getSystemService(LocationManager::class.java) == null -> "unavailable"
    !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> "denied"
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> "background"
    else -> "foreground"
  }

  private fun granted(permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  private fun log(level: String, message: String) {
    val entry = mapOf("occurredAt" to TrackingTimestamp.now(), "level" to level, "message" to message)
    listeners.forEach { it.onDiagnosticLog(entry) }
  }

  private fun changed(): GeoMonitoringState = currentState().also { state -> listeners.forEach { it.onStateChanged(state) } }

  private fun state() = JSONObject(prefs.getString("state", null) ?: "{}")

  private fun update(change: (JSONObject) -> Unit) = synchronized(lock) { save(null, state().also(change)) }

  private fun records(): MutableList<GeoQueueRecord> {
    val queue = JSONArray(prefs.getString("queue", null) ?: "[]")
    return MutableList(queue.length()) { queue.getJSONObject(it).toRecord() }
  }

  private fun save(queue: List<GeoQueueRecord>?, state: JSONObject? = null) {
    val edit = prefs.edit()
    queue?.let { edit.putString("queue", JSONArray(it.map { r -> JSONObject(r.toMap()) }).toString()) }
    state?.let { edit.putString("state", it.toString()) }
    edit.apply()
  }

  private fun JSONObject.str(key: String) = opt(key) as? String

  private fun JSONObject.num(key: String) = (opt(key) as? Number)?.toDouble()

  private fun GeoQueueRecord.toMap(): Map<String, Any?> = mapOf(
    "eventId" to eventId, "eventType" to eventType, "polygonId" to polygonId, "polygonName" to polygonName,
    "occurredAt" to occurredAt, "state" to state, "attempts" to attempts, "classification" to classification,
    "distanceToPolygonMeters" to distanceToPolygonMeters, "targetIntervalSeconds" to targetIntervalSeconds,
    "actualIntervalSeconds" to actualIntervalSeconds, "sampleAgeSeconds" to sampleAgeSeconds,
    "accuracyMeters" to accuracyMeters, "source" to source, "trigger" to trigger, "isTest" to isTest,
  )

  private fun JSONObject.toRecord() = GeoQueueRecord(
    getString("eventId"), getString("eventType"), getString("polygonId"), str("polygonName"), getString("occurredAt"),
    getString("state"), getInt("attempts"), str("classification"), num("distanceToPolygonMeters"),
    num("targetIntervalSeconds"), num("actualIntervalSeconds"), num("sampleAgeSeconds"), num("accuracyMeters"),
    str("source"), str("trigger"), opt("isTest") as? Boolean,
  )
}
