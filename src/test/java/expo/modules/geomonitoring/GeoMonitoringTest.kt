/*
 * Exercises the GeoMonitoring module through AppHarness.call, as the JavaScript would: config
 * validation, permission requests, geofence start and stop, and the event queue that samples feed.
 * zone() builds each zone as JSON text, and inject() places test samples at a set distance north
 * of the zone at set times, so classifications, distances and event times are predictable. JUnit
 * makes a new instance for each test, so each test boots its own harness in h.
 */
package expo.modules.geomonitoring

import android.location.LocationManager
import android.os.Bundle
import com.beltatia.geodemo.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeoMonitoringTest {
  private val h = AppHarness().start()
  /**
   * Bare names; AppHarness adds the android.permission prefix.
   */
  private val all = listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION")

  // A square of 0.002 degrees round (10, 20); samples lie m metres north of its north edge.
  private fun zone(id: String = "a", t: Int = 0, h: Int = 0, w: Int = 0, c: Int = 0, lon: Double = 20.0) =
    """{"id":"$id","name":"Zone $id","enabled":true,"ring":[[${lon - .001},9.999],[${lon + .001},9.999],
    [${lon + .001},10.001],[${lon - .001},10.001]],"proximityThresholdMeters":$t,"proximityIntervalSeconds":60,
    "proximityMinDistanceDeltaMeters":10,"hysteresisMeters":$h,"minimumDwellSeconds":$w,"cooldownSeconds":$c}"""

  /**
   * Wraps zone JSON strings in the polygons list that configure takes.
   */
  private fun config(vararg zones: String) = """{"polygons":[${zones.joinToString(",")}]}"""

  /**
   * Expects the call to resolve to a map; a rejection has a null value and fails the cast.
   */
  private fun call(function: String, vararg args: Any?) = h.call(function, *args).value as Map<*, *>

  /**
   * Latitude 10.001 is the zone's north edge, and m / 111_195.08 adds m metres as degrees of
   * latitude, so m = -30 lands 30 m inside and m = 25 lands 25 m outside; accuracy is 4 and the
   * time is at(s).
   */
  private fun inject(m: Double, s: Int) = call(
    "injectTestLocation",
    mapOf("latitude" to 10.001 + m / 111_195.08, "longitude" to 20.0, "accuracyMeters" to 4.0, "capturedAt" to at(s)),
  )

  /**
   * s seconds after a fixed base, formatted the way the module writes timestamps, so expected
   * occurredAt values compare as strings.
   */
  private fun at(s: Int) = TrackingTimestamp.format(1_700_000_000_000L + s * 1000L)

  /**
   * Defaults to a fresh getMonitoringState call.
   */
  private fun records(state: Map<*, *> = call("getMonitoringState")) = state["queueRecords"] as List<Map<*, *>>

  private fun logs() = h.events.filter { it.first == "onDiagnosticLog" }.map { (it.second as Bundle).getString("message") }

  @Test
  fun configureRejectsAMalformedConfigAndKeepsTheSavedOne() {
    // No permission has been granted yet, so configure saves the config but reports denied.
    assertEquals("denied", call("configure", config(zone()))["permission"])
    // Each bad case breaks one rule: a missing field, a ring cut to two points by removing both
    // corners at latitude 10.001, a latitude of 91, and an empty zone object.
    val missing = zone().replace("\"hysteresisMeters\":0,", "")
    val twoPoints = zone().replace(Regex(",\\s*\\[[^\\[]*10.001]"), "")
    for (bad in listOf(missing, twoPoints, zone().replace("10.001]", "91]"), "{}")) {
      assertFalse(h.call("configure", config(bad)).resolved)
    }
    // A sample 30 m inside is still classified inside, so the rejected configures left the saved
    // config in place.
    assertEquals("inside", inject(-30.0, 0)["lastClassification"])
  }

  @Test
  fun permissionRequestsReportTheGrants() {
    // Grants fine and coarse location; the second dialog adds background on top of them.
    h.answerDialog(all.take(2))
    assertEquals("foreground", call("requestForegroundPermission")["permission"])
    h.answerDialog(all.drop(2))
    assertEquals("background", call("requestBackgroundPermission")["permission"])
    // Denying all three removes the earlier grants, so the status falls back to denied.
    h.answerDialog(deny = all)
    assertEquals("denied", call("requestForegroundPermission")["permission"])
  }

  @Test
  fun notificationPermissionRequestReportsTheGrant() {
    h.answerDialog(listOf("POST_NOTIFICATIONS"))
    assertEquals(mapOf("granted" to true, "status" to "granted"), call("requestTrackingNotificationPermission"))
  }

  @Test
  fun startMonitoringNeedsConfigPermissionsAndLocation() {
    assertFalse(call("startMonitoring")["enabled"] as Boolean)
    call("configure", config(zone()))
    // Fine location alone is not enough to start.
    h.setPermissions(all.take(1))
    assertFalse(call("startMonitoring")["enabled"] as Boolean)
    h.setPermissions(all)
    val locations = shadowOf(h.app.getSystemService(LocationManager::class.java))
    // All permissions are granted but location services are off, so start still fails.
    locations.setLocationEnabled(false)
    assertFalse(call("startMonitoring")["enabled"] as Boolean)
    // The three refusals left three diagnostic log messages in all.
    assertEquals(3, logs().size)
    locations.setLocationEnabled(true)
    assertEquals(1, call("startMonitoring")["registeredGeofences"])
    // Configuring again while monitoring registers geofences for the new list: two zones, two
    // geofences.
    assertEquals(2, call("configure", config(zone(), zone("b", lon = 20.01)))["registeredGeofences"])
  }

  @Test
  fun stopMonitoringRemovesTheGeofences() {
    h.setPermissions(all)
    call("configure", config(zone()))
    call("startMonitoring")
    val state = call("stopMonitoring")
    assertEquals(false to 0, state["enabled"] to state["registeredGeofences"])
    // Moving into the zone after stop gives no native trigger, since no geofence is left.
    h.location(10.0, 20.0)
    assertEquals(null, call("getMonitoringState")["lastNativeTrigger"])
  }

  @Test
  fun injectedSampleQueuesATestEventAndGetMonitoringStateShowsIt() {
    call("configure", config(zone()))
    inject(-30.0, 0)
    val state = call("getMonitoringState")
    assertEquals(1, state["pendingEvents"])
    val record = records(state).single()
    // A sample inside the polygon has distance 0, keeps its accuracy of 4, and is marked as a test
    // with no native trigger.
    assertEquals(
      listOf("enter", "a", at(0), "pending", 0, "inside", 0.0, 4.0, "test", null, true),
      listOf("eventType", "polygonId", "occurredAt", "state", "attempts", "classification", "distanceToPolygonMeters",
        "accuracyMeters", "source", "trigger", "isTest").map { record[it] },
    )
    assertTrue(h.events.any { it.first == "onQueueChanged" })
  }

  @Test
  fun simulateDeliveryCountsAttemptsAndSetsTheState() {
    call("configure", config(zone()))
    val id = records(inject(-30.0, 0)).single()["eventId"]
    // Delivering counts an attempt, taking attempts from 0 to 1; failed keeps the event pending,
    // delivered clears it, and an unknown id rejects.
    assertEquals(1, records(call("simulateDelivery", id, "delivering")).single()["attempts"])
    assertEquals(1, call("simulateDelivery", id, "failed")["pendingEvents"])
    assertEquals(0, call("simulateDelivery", id, "delivered")["pendingEvents"])
    assertFalse(h.call("simulateDelivery", "nope", "delivered").resolved)
  }

  @Test
  fun nativeTransitionReachesTheReceiverAndIsInterpreted() {
    h.setPermissions(all)
    call("configure", config(zone()))
    call("startMonitoring")
    // The point 10, 20 is the zone's centre, so the geofence fires an enter and the queued event's
    // trigger is geofenceEnter:a.
    h.location(10.0, 20.0)
    val state = call("getMonitoringState")
    assertEquals("geofenceEnter:a", state["lastNativeTrigger"])
    val record = records(state).single()
    assertEquals(listOf("enter", "geofenceEnter:a", false), listOf(record["eventType"], record["trigger"], record["isTest"]))
  }

  @Test
  fun sidesChangeAfterHysteresisAndDwellOutsideTheCooldown() {
    // The enter comes at 60 s, 30 s after the unbroken hold began at 30 s; the exit's 30 s hold
    // ends at 100 s, but the exit waits until 160 s, when the 100 s cooldown after the enter ends.
    call("configure", config(zone(h = 20, w = 30, c = 100)))
    // In the band, held 10 s, broken, then held 30 s; out again, held 30 s in the cooldown, then after it.
    listOf(-10.0 to 0, -25.0 to 10, -10.0 to 20, -25.0 to 30, -25.0 to 60, 25.0 to 70, 25.0 to 100, 25.0 to 160)
      .forEach { (m, s) -> inject(m, s) }
    assertEquals(listOf("enter" to at(60), "exit" to at(160)), records().map { it["eventType"] to it["occurredAt"] })
  }

  @Test
  fun proximityFollowsIntervalAndDeltaAndSupersedes() {
    // Zone b lies about 1 km east and stays outside 100 m. A near record is made at 0 s, 50 m out.
    // At 30 s it is too soon; at 70 s the sample is only 5 m from the recorded 50 m. At 80 s it
    // has moved 20 m after 80 s, so a new record supersedes the first. Hysteresis 999 keeps the
    // final inside sample from queuing an enter.
    call("configure", config(zone(t = 100, h = 999), zone("b", t = 100, lon = 20.01)))
    val seen = listOf(50.0 to 0, 30.0 to 30, 45.0 to 70, 30.0 to 80, 150.0 to 200, -30.0 to 210).map { (m, s) ->
      inject(m, s).let { it["lastClassification"] to it["lastDistanceToPolygonMeters"] as Double }
    }
    assertEquals(listOf("near", "near", "near", "near", "outside", "inside"), seen.map { it.first })
    // Distances are rounded to centimetres before comparing; an inside sample gives 0.
    assertEquals(listOf(50.0, 30.0, 45.0, 30.0, 150.0, 0.0), seen.map { it.second }.map { Math.round(it * 100) / 100.0 })
    assertEquals(
      listOf(listOf("superseded", 60.0, null), listOf("pending", 60.0, 80.0)),
      records().map { listOf(it["state"], it["targetIntervalSeconds"], it["actualIntervalSeconds"]) },
    )
  }
}
