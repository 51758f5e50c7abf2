/*
 * Drives the whole app under Robolectric for tests. start() hooks the host's events and its
 * permission dialog before setting up MainActivity, and call() invokes a module function through
 * the host, then pumps until its Promise settles. pump() is the loop every action ends in: it
 * idles the main looper and turns the service starts and stops that Robolectric recorded into
 * ServiceControllers, which it creates, starts or destroys and keeps by class name. Permission
 * answers staged by answerDialog take effect only when the app opens a dialog, so a test must
 * stage the answer before the call that asks.
 */
package com.beltatia.geodemo

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import trackingserver.TrackingServer

/**
 * Boots the app as Android would (MainApplication, then MainActivity from the manifest) and plays
 * the JavaScript, the user and the device around it. It also plays Android where Robolectric only
 * records: it creates and destroys the services that the app starts and stops.
 */
class AppHarness {
  /**
   * The settled result of call(): value is set only when resolved, and code and message only when
   * rejected.
   */
  data class Outcome(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null)

  val app get() = RuntimeEnvironment.getApplication() as MainApplication
  val host get() = app.reactHost as ExpoReactHost
  val activity = Robolectric.buildActivity(MainActivity::class.java)
  /**
   * Every event the host emits, as a name and body pair, in order; a copy-on-write list can be
   * iterated while listeners append to it.
   */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  /**
   * Created on first use; reading endpoint starts the server once and keeps what start() returned.
   */
  val server by lazy { TrackingServer() }
  val endpoint by lazy { server.start() }
  /**
   * Live services keyed by class name, so a second start of the same service reuses its controller
   * instead of building another.
   */
  private val services = mutableMapOf<String, ServiceController<out Service>>()
  /**
   * Used at most once: the dialog hook runs it and then clears it, so a dialog with nothing staged
   * leaves permissions unchanged.
   */
  private var dialogAnswer: (() -> Unit)? = null

  fun start(): AppHarness {
    // The geofencing stand-in drops circles left by an earlier test's application.
    LocationServices.getGeofencingClient(app)
    // Registered before activity.setup(), so events sent while the module starts are recorded too.
    host.eventListeners += { name, body -> events += name to body }
    host.permissionDialog = {
      dialogAnswer?.invoke()
      dialogAnswer = null
    }
    activity.setup()
    return this
  }

  /** The user's answer to the next permission dialog. */
  fun answerDialog(grant: List<String> = emptyList(), deny: List<String> = emptyList()) {
    // Permissions stay as they are until the app opens its next dialog.
    dialogAnswer = { setPermissions(grant, deny) }
  }

  fun setPermissions(grant: List<String> = emptyList(), deny: List<String> = emptyList()) {
    // Bare names get the android.permission prefix from permission(); grants are applied before
    // denials, so a name in both lists ends up denied.
    shadowOf(app).grantPermissions(*grant.map(::permission).toTypedArray())
    shadowOf(app).denyPermissions(*deny.map(::permission).toTypedArray())
  }

  /** Calls a GeoMonitoring function as the JavaScript does and waits until it settles. */
  fun call(function: String, vararg args: Any?, timeoutMillis: Long = 15_000): Outcome {
    // Written by the Promise callbacks; the loop below polls it while pumping, so a callback run
    // from the looper is seen.
    var outcome: Outcome? = null
    host.call("GeoMonitoring", function, args.toList(), object : Promise {
      override fun resolve(value: Any?) {
        outcome = Outcome(true, value)
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        outcome = Outcome(false, null, code, message)
      }
    })
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (outcome == null) {
      // Fails the test with the function's name once timeoutMillis has passed, which is 15 s by
      // default.
      check(System.currentTimeMillis() < deadline) { "$function did not settle" }
      pump()
      Thread.sleep(5)
    }
    // One more pump lets work queued while the call settled, such as events or service starts, run
    // before returning.
    pump()
    return outcome!!
  }

  /** A fix from the platform LocationManager, and the device's position for geofencing. */
  fun location(latitude: Double, longitude: Double, accuracy: Float = 5f, speed: Float? = null, time: Long = System.currentTimeMillis()) {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude
      this.longitude = longitude
      this.accuracy = accuracy
      speed?.let { this.speed = it }
      this.time = time
      // The fix carries the current elapsed-realtime clock alongside the given wall-clock time.
      elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
    // The same point goes to the LocationManager shadow and to the geofencing client's moveDevice,
    // so both location listeners and geofence transitions see it.
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    GeofencingClient.moveDevice(latitude, longitude)
    pump()
  }

  /** Lets real time pass while the main looper's clock keeps pace. */
  fun wait(seconds: Double) {
    // Sleeps in 50 ms steps and advances the looper clock by the same 50 ms each time, so delayed
    // posts come due as real time passes; wait(0.2) runs about four rounds.
    val end = System.currentTimeMillis() + (seconds * 1000).toLong()
    while (System.currentTimeMillis() < end) {
      Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      pump()
    }
  }

  /** Runs what is due on the main looper and brings the started and stopped services up or down. */
  fun pump() {
    val shadowApp = shadowOf(app)
    // At most 20 rounds, each idling the looper and handling one recorded start and one recorded
    // stop; it returns early once a round finds nothing to do.
    repeat(20) {
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowApp.nextStartedService
      val stopped = shadowApp.nextStoppedService
      // A service that called stopSelf still counts as work, so the round goes on to destroy it.
      if (started == null && stopped == null && services.values.none { shadowOf(it.get()).isStoppedBySelf }) return
      started?.let(::startService)
      // A stop for a service that is not in the map is ignored.
      stopped?.let { services.remove(it.component!!.className)?.destroy() }
      services.entries.removeIf { (_, controller) ->
        shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
      }
    }
  }

  /** The text of each notification the app shows, by id. */
  fun notificationTexts(): Map<Int, String?> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
      .withIndex().associate { (i, n) -> i to n.extras.getCharSequence("android.text")?.toString() }

  /**
   * Null when that service was never started here or has already been destroyed.
   */
  fun <T : Service> service(type: Class<T>): T? = services[type.name]?.get() as T?

  @Suppress("UNCHECKED_CAST")
  private fun startService(intent: Intent) {
    val name = intent.component!!.className
    // The first start builds the service and runs onCreate; later starts reuse the same
    // controller.
    val controller = services.getOrPut(name) {
      Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    }
    // Every start delivers onStartCommand with flags 0 and start id 1.
    controller.withIntent(intent).startCommand(0, 1)
  }

  /**
   * A name containing a dot is taken as a full permission name; ACCESS_FINE_LOCATION becomes
   * android.permission.ACCESS_FINE_LOCATION.
   */
  private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

  companion object {
    /** Bundles, maps and lists as JSON, the way the JavaScript side sees them. */
    fun json(value: Any?): Any? = when (value) {
      // Converts recursively: null becomes JSONObject.NULL, a Bundle or a Map becomes a JSONObject
      // with string keys, any Iterable becomes a JSONArray, and other values pass through
      // unchanged.
      null -> JSONObject.NULL
      is Bundle -> JSONObject().also { o -> value.keySet().forEach { o.put(it, json(value.get(it))) } }
      is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), json(v)) } }
      is Iterable<*> -> JSONArray().also { a -> value.forEach { a.put(json(it)) } }
      else -> value
    }
  }
}
