package expo.modules.geomonitoring

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteFullException
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import expo.modules.kotlin.Promise
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// Tracking on one thread; state kept in SharedPreferences, the sample queue in SQLite.
class TrackingEngine private constructor(private val context: Context) {
  companion object {
    private var instance: TrackingEngine? = null

    // One per application context, so a new Application (each Robolectric test) gets a fresh engine.
    @Synchronized
    fun get(context: Context): TrackingEngine {
      val app = context.applicationContext
      return instance?.takeIf { it.context === app }
        ?: TrackingEngine(app).also { instance?.tick?.cancel(false); instance = it }
    }
  }

  private class Failure(val code: String, message: String?) : Exception(message)
  private class HttpStatus(val code: Int) : IOException("HTTP $code")

  private val executor = Executors.newSingleThreadScheduledExecutor()
  private val listeners = CopyOnWriteArrayList<(Map<String, Any?>) -> Unit>()
  private val prefs = context.getSharedPreferences("geotrack", Context.MODE_PRIVATE)
  private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
  private val locationManager = context.getSystemService(LocationManager::class.java)!!
  private var settings = prefs.getString("endpoint", null)?.let {
    TrackingSettings(it, prefs.getString("deviceId", null)!!, prefs.getString("token", null)!!)
  }
  private var collecting = prefs.getBoolean("collecting", false)
  private var remote = TrackingRemoteControl(
    prefs.getBoolean("permitted", false), prefs.getBoolean("baselinePending", false), prefs.getInt("consumedStartVersion", 0)
  )
  private var registered = prefs.getBoolean("registered", false)
  private var appliedConfigVersion = prefs.getInt("appliedConfigVersion", 0)
  private var intervalSeconds = prefs.getInt("intervalSeconds", 60)
  private var sequence = prefs.getLong("sequence", 0)
  private var lastSampleAt = prefs.getString("lastSampleAt", null)
  private var lastSyncAt = prefs.getString("lastSyncAt", null)
  private var lastError = prefs.getString("lastError", null)
  private var policy = TrackingSamplingPolicy()
  private var fixed = false
  private var lost = false

  /** The notification text the service shows; null when no service is needed. */
  @Volatile var notificationText: Int? = null
    private set

  private fun <T> db(block: (SQLiteDatabase) -> T) =
    context.openOrCreateDatabase("geotrack.db", Context.MODE_PRIVATE, null).use {
      it.execSQL(
        "CREATE TABLE IF NOT EXISTS samples (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
          "latitude REAL, longitude REAL, accuracy REAL, capturedAt INTEGER, speed REAL)"
      )
      block(it)
    }

  private val reporter = TrackingStatusReporter(
    executor,
    { sequence += 1; save(); sequence },
    { settings, status -> http("POST", "/status", status.toJson(), settings) }
  )

  private val listener = object : LocationListenerCompat {
    override fun onLocationChanged(location: Location) = act(null) {
      take(
        TrackingSamplingPolicy.Sample(
          location.latitude, location.longitude, location.accuracy.toDouble(), location.time,
          location.speed.toDouble().takeIf { location.hasSpeed() }
        )
      )
    }

    override fun onProviderDisabled(provider: String) = act(null) { lost = true; changed() }

    override fun onProviderEnabled(provider: String) = act(null) { lost = false; changed() }
  }

  // The remote control's check each minute.
  private val tick = executor.scheduleWithFixedDelay(::restoreRemoteControl, 1, 1, TimeUnit.MINUTES)

  init {
    connectivity.registerDefaultNetworkCallback(
      object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = executor.execute { reporter.networkRestored(); report() }
      }
    )
    // A new process goes on collecting where the last one stopped.
    act(null) { watch(); if (collecting) listen(); changed() }
  }

  fun registerListener(listener: (Map<String, Any?>) -> Unit) {
    listeners += listener
  }

  fun unregisterListener(listener: (Map<String, Any?>) -> Unit) {
    listeners -= listener
  }

  fun restoreRemoteControl() = act(null, R.string.geotrack_error_restore_failed) { watch(); poll() }

  fun configure(configJson: String, promise: Promise) = act(promise) {
    val next = runCatching { TrackingSettings.parse(configJson, context) }.getOrElse { throw Failure("invalid_settings", it.message) }
    if (next != settings) {
      registered = false
      sequence = 0
      remote = TrackingRemoteControl()
    }
    settings = next
    save(R.string.geotrack_error_save_settings)
    changed()
    state()
  }

  fun start(promise: Promise) = act(promise, R.string.geotrack_error_start_failed) {
    begin()
    changed()
    state()
  }

  // The user's stop also ends the remote control, so no service waits for a remote start.
  fun stop(promise: Promise? = null) = act(promise) { remote = remote.revoke(); halt(); state() }

  fun enableRemoteControl(promise: Promise) = act(promise) {
    settings ?: fail(R.string.geotrack_error_not_configured)
    remote = remote.enable()
    save()
    // Takes the baseline now; a failure leaves it to the next check.
    runCatching { poll() }
    changed()
    state()
  }

  fun state(promise: Promise) = act(promise) { state() }

  fun inject(location: Map<String, Any?>, promise: Promise) = act(promise) {
    fun number(key: String) = (location[key] as? Number)?.toDouble()
    val time = (location["capturedAt"] as? String)?.let {
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(it)!!.time
    } ?: (location["time"] as? Number)?.toLong() ?: System.currentTimeMillis()
    val kept = take(
      TrackingSamplingPolicy.Sample(number("latitude")!!, number("longitude")!!, number("accuracy")!!, time, number("speed"))
    )
    mapOf("kept" to kept, "state" to state())
  }

  private fun begin() {
    settings ?: fail(R.string.geotrack_error_not_configured)
    if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) fail(R.string.geotrack_error_precise_location_required)
    if (!background()) fail(R.string.geotrack_error_background_required)
    if (!LocationManagerCompat.isLocationEnabled(locationManager)) fail(R.string.geotrack_error_location_unavailable)
    collecting = true
    fixed = false
    lost = false
    try {
      updateService()
    } catch (e: Exception) {
      collecting = false
      notificationText = null
      fail(R.string.geotrack_error_service_blocked)
    }
    listen()
    save()
  }

  private fun listen() = try {
    val request = LocationRequestCompat.Builder(TrackingSamplingPolicy.observationIntervalMillis(intervalSeconds)).build()
    LocationManagerCompat.requestLocationUpdates(locationManager, LocationManager.GPS_PROVIDER, request, executor, listener)
  } catch (e: Exception) {
    halt()
    fail(R.string.geotrack_error_provider_rejected)
  }

  private fun halt() {
    LocationManagerCompat.removeUpdates(locationManager, listener)
    collecting = false
    save()
    changed()
  }

  // Stops collecting when the location grants it rests on are gone.
  private fun watch() {
    if (!collecting || authorized()) return
    halt()
    val coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION) && !granted(Manifest.permission.ACCESS_FINE_LOCATION)
    fail(if (coarse) R.string.geotrack_error_precise_location_removed else R.string.geotrack_error_permission_revoked)
  }

  private fun poll() {
    val s = settings ?: return
    if (!remote.permitted) return
    val control = http("GET", "/control", null, s)
    appliedConfigVersion = control.optInt("configVersion", appliedConfigVersion)
    registered = TrackingDeviceRegistration.afterResponse(registered, false, true, null, control.opt("stored") as? Boolean)
    val decision = remote.observe(control.optInt("startRequestVersion"), control.optBoolean("enabled"))
    remote = decision.state
    val interval = control.optInt("intervalSeconds", intervalSeconds)
    if (interval > 0 && interval != intervalSeconds) {
      intervalSeconds = interval
      if (collecting) listen()
    }
    save()
    if (decision.start && !collecting) begin()
    changed()
  }

  fun sync(promise: Promise) = act(promise, R.string.geotrack_error_sync_failed) {
    val s = settings ?: fail(R.string.geotrack_error_not_configured)
    if (connectivity.activeNetwork == null) fail(R.string.geotrack_error_offline)
    var uploaded = 0
    try {
      if (!registered) {
        val answer = http("PUT", "", TrackingDeviceInfo(context).collectProfile(), s)
        registered = TrackingDeviceRegistration.afterResponse(registered, true, false, answer.optBoolean("accepted"), null)
        save()
        if (!registered) fail(R.string.geotrack_error_sync_rejected)
      }
      while (true) {
        val rows = oldest()
        if (rows.isEmpty()) break
        val body = JSONObject().put("samples", JSONArray(rows.map { it.second }))
        val stored = http("POST", "/locations", body, s).getInt("stored").coerceIn(0, rows.size)
        if (stored > 0) db { it.execSQL("DELETE FROM samples WHERE id <= ?", arrayOf(rows[stored - 1].first)) }
        uploaded += stored
        if (stored < rows.size) break
      }
    } catch (e: HttpStatus) {
      fail(
        when (e.code) {
          401, 403 -> R.string.geotrack_error_sync_rejected
          409 -> R.string.geotrack_error_change_device
          else -> R.string.geotrack_error_sync_failed
        }
      )
    }
    lastSyncAt = TrackingTimestamp.now()
    save()
    changed()
    mapOf("uploaded" to uploaded, "pending" to count(), "state" to state())
  }

  private fun take(sample: TrackingSamplingPolicy.Sample): Boolean {
    fixed = true
    val decision = policy.evaluate(sample, intervalSeconds)
    if (decision.shouldPersist) {
      store(sample)
      lastSampleAt = TrackingTimestamp.format(sample.capturedAtMillis)
      save()
    }
    policy = decision.policy
    changed()
    return decision.shouldPersist
  }

  private fun store(sample: TrackingSamplingPolicy.Sample) = try {
    db {
      it.execSQL(
        "INSERT INTO samples (latitude, longitude, accuracy, capturedAt, speed) VALUES (?, ?, ?, ?, ?)",
        arrayOf(sample.latitude, sample.longitude, sample.accuracy, sample.capturedAtMillis, sample.speedMetersPerSecond)
      )
    }
  } catch (e: SQLiteFullException) {
    fail(R.string.geotrack_error_storage_full)
  } catch (e: Exception) {
    fail(R.string.geotrack_error_storage_unavailable)
  }

  private fun oldest(): List<Pair<Long, JSONObject>> = try {
    db { db ->
      db.rawQuery("SELECT id, latitude, longitude, accuracy, capturedAt, speed FROM samples ORDER BY id LIMIT 100", null).use { c ->
        List(c.count) {
          c.moveToNext()
          c.getLong(0) to JSONObject()
            .put("latitude", c.getDouble(1))
            .put("longitude", c.getDouble(2))
            .put("accuracy", c.getDouble(3))
            .put("capturedAt", TrackingTimestamp.format(c.getLong(4)))
            .put("speed", if (c.isNull(5)) JSONObject.NULL else c.getDouble(5))
        }
      }
    }
  } catch (e: Exception) {
    fail(R.string.geotrack_error_queue_read_failed)
  }

  private fun count() = try {
    db { DatabaseUtils.queryNumEntries(it, "samples") }
  } catch (e: Exception) {
    fail(R.string.geotrack_error_queue_read_failed)
  }

  private fun state(): Map<String, Any?> = TrackingDeviceInfo(context).collectState(
    mapOf(
      "configured" to (settings != null),
      "deviceId" to settings?.deviceId,
      "collecting" to collecting,
      "remoteControlEnabled" to remote.permitted,
      "registered" to registered,
      "pendingSamples" to count(),
      "lastSampleAt" to lastSampleAt,
      "lastSyncAt" to lastSyncAt,
      "appliedConfigVersion" to appliedConfigVersion,
      "intervalSeconds" to intervalSeconds,
      "lastError" to lastError
    )
  )

  private fun changed() {
    val state = state()
    listeners.forEach { it(state) }
    report()
    updateService()
  }

  private fun report() {
    val s = settings ?: return
    reporter.report(
      TrackingStatusQueue.Observation(s, appliedConfigVersion, authorized(), collecting, TrackingTimestamp.now(), remote.permitted)
    )
  }

  private fun updateService() {
    val text = when {
      collecting && lost -> R.string.geotrack_notification_paused
      collecting && fixed -> R.string.geotrack_notification_active
      collecting -> R.string.geotrack_notification_preparing
      remote.permitted -> R.string.geotrack_notification_ready
      else -> null
    }
    val shown = notificationText
    if (text == shown) return
    notificationText = text
    val intent = Intent(context, TrackingService::class.java)
    when {
      text == null -> context.stopService(intent)
      shown == null -> ContextCompat.startForegroundService(context, intent)
      else -> context.getSystemService(NotificationManager::class.java)
        ?.notify(TrackingService.ID, TrackingService.notification(context, text))
    }
  }

  private fun http(method: String, path: String, body: JSONObject?, s: TrackingSettings): JSONObject =
    with(URL("${s.endpoint}/devices/${s.deviceId}$path").openConnection() as HttpURLConnection) {
      try {
        requestMethod = method
        connectTimeout = 15_000
        readTimeout = 15_000
        setRequestProperty("Authorization", "Bearer ${s.token}")
        if (body != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          outputStream.use { it.write(body.toString().toByteArray()) }
        }
        if (responseCode !in 200..299) throw HttpStatus(responseCode)
        JSONObject(inputStream.use { it.readBytes().decodeToString() })
      } finally {
        disconnect()
      }
    }

  private fun save(error: Int = R.string.geotrack_error_save_state) {
    val s = settings
    val saved = prefs.edit()
      .putString("endpoint", s?.endpoint).putString("deviceId", s?.deviceId).putString("token", s?.token)
      .putBoolean("collecting", collecting).putBoolean("registered", registered).putLong("sequence", sequence)
      .putBoolean("permitted", remote.permitted).putBoolean("baselinePending", remote.baselinePending)
      .putInt("consumedStartVersion", remote.consumedStartVersion)
      .putInt("appliedConfigVersion", appliedConfigVersion).putInt("intervalSeconds", intervalSeconds)
      .putString("lastSampleAt", lastSampleAt).putString("lastSyncAt", lastSyncAt).putString("lastError", lastError)
      .commit()
    if (!saved) fail(error)
  }

  private fun granted(permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

  private fun background() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

  private fun authorized() = granted(Manifest.permission.ACCESS_FINE_LOCATION) && background()

  private fun failure(res: Int) =
    Failure(context.resources.getResourceEntryName(res).removePrefix("geotrack_error_"), context.getString(res))

  private fun fail(res: Int): Nothing = throw failure(res)

  // Runs on the engine's thread and settles the promise there; a failure is kept as lastError.
  private fun act(promise: Promise?, fallback: Int = R.string.geotrack_error_action, block: () -> Any?) = executor.execute {
    try {
      val value = block()
      promise?.resolve(value)
    } catch (e: Exception) {
      val failure = e as? Failure ?: failure(fallback)
      lastError = failure.code
      promise?.reject(failure.code, failure.message, e)
      runCatching { save(); changed() }
    }
  }
}
