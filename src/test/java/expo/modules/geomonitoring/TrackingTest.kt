/*
 * Tests tracking in two layers. Module functions are called through AppHarness against the test
 * TrackingServer, and the policy types (sampling, status queue, remote control, device
 * registration, settings parsing) are called directly with fixed clocks. Server-facing tests read
 * back what the server stored through device(). until() pumps the harness while polling, because
 * uploads and notification changes settle on later looper turns.
 */
package expo.modules.geomonitoring

import android.content.pm.ApplicationInfo
import android.os.Build
import com.beltatia.geodemo.AppHarness
import expo.modules.geomonitoring.TrackingSamplingPolicy.Sample
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
  private val h = AppHarness().start()
  /**
   * Fine and background location, which together let startTracking collect.
   */
  private val all = listOf("ACCESS_FINE_LOCATION", "ACCESS_BACKGROUND_LOCATION")

  /**
   * A rejection becomes a map holding only its code, so tests read results and error codes the
   * same way.
   */
  private fun call(f: String, vararg a: Any?) = h.call(f, *a).run { value as? Map<*, *> ?: mapOf("code" to code) }

  /**
   * The endpoint gets a trailing slash, which settings parsing trims, as
   * settingsNeedHttpsOrLocalHttpInDebug shows.
   */
  private fun conf(token: String = "t", endpoint: String = h.endpoint) =
    call("configureTracking", """{"endpoint":"$endpoint/","deviceId":"d1","token":"$token"}""")

  /**
   * Null unless exactly one notification is shown.
   */
  private fun text() = h.notificationTexts().values.singleOrNull()

  /**
   * Tries up to 300 times, sleeping 10 ms and pumping between tries, then fails if ok() is still
   * false.
   */
  private fun until(ok: () -> Boolean) {
    repeat(300) { if (ok()) return; Thread.sleep(10); h.pump() }
    check(ok())
  }

  /**
   * The time is s * 1000 + 1 ms, so inject(0) has a time of 1 ms and inject(60) one of 60001 ms.
   */
  private fun inject(s: Int) = call("injectTrackingLocation", mapOf("latitude" to 10, "longitude" to 20.0, "accuracy" to 5, "time" to s * 1000L + 1))

  private fun device() = h.server.show().getJSONObject("d1")

  @Test
  fun configureTracking() {
    // Plain http to a public host is refused as invalid_settings.
    assertEquals("invalid_settings", conf(endpoint = "http://example.com")["code"])
    assertEquals("d1", conf()["deviceId"])
    assertEquals(true, (h.events.last().second as Map<*, *>)["configured"])
  }

  @Test
  fun startTracking() {
    // Each call meets one more prerequisite: first nothing is configured, then it is configured
    // without permissions, then fine location is granted without background.
    val codes = listOf(call("startTracking"), conf().let { call("startTracking") }, h.setPermissions(all.take(1)).let { call("startTracking") })
    assertEquals(listOf("not_configured", "precise_location_required", "background_required"), codes.map { it["code"] })
    h.setPermissions(all)
    assertEquals(true, call("startTracking")["collecting"])
    // The foreground notification shows the starting text first and changes once a fix arrives.
    assertEquals("Starting location tracking…", text())
    h.location(10.0, 20.0)
    until { text() == "Sharing your location." }
    // The fix left one sample waiting for upload; state numbers come back as Double.
    assertEquals(1.0, call("getTrackingState")["pendingSamples"])
  }

  @Test
  fun stopTracking() {
    conf()
    h.setPermissions(all)
    call("startTracking")
    assertEquals(false, call("stopTracking")["collecting"])
    // Stopping destroys the service, so the harness no longer holds it.
    assertEquals(null, h.service(TrackingService::class.java))
    call("startTracking")
    // Sends the foreground notification's first action, which stops tracking without a module
    // call; until waits for the notification to go and for the state to stop collecting.
    shadowOf(h.service(TrackingService::class.java)).lastForegroundNotification.actions[0].actionIntent.send()
    until { text() == null && call("getTrackingState")["collecting"] == false }
  }

  @Test
  fun getTrackingState() {
    // osApiLevel reports the SDK this run uses, 35.
    assertEquals(listOf(false, 35.0), listOf("configured", "osApiLevel").map(call("getTrackingState")::get))
  }

  @Test
  fun syncTracking() {
    // Codes in order: not_configured before any config; sync_rejected with token other and model
    // other; then change_device once the token is back to t while the model is still other.
    val codes = mutableListOf(call("syncTracking")["code"])
    conf()
    inject(0)
    inject(60)
    // Two samples 60 s apart are both kept, and one sync uploads both and leaves none pending.
    assertEquals("2 0", call("syncTracking").run { "${get("uploaded")} ${get("pending")}" })
    assertEquals(2, device().getJSONArray("samples").length())
    conf("other")
    ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "other")
    codes += call("syncTracking")["code"]
    conf()
    assertEquals(listOf("not_configured", "sync_rejected", "change_device"), codes + call("syncTracking")["code"])
  }

  @Test
  fun injectTrackingLocation() {
    // A sample 30 s after a kept one is dropped, and one 60 s after it is kept again.
    assertEquals(listOf(true, false, true), listOf(inject(0), inject(30), inject(60)).map { it["kept"] })
  }

  @Test
  fun enableTrackingRemoteControl() {
    assertEquals("not_configured", call("enableTrackingRemoteControl")["code"])
    conf()
    h.setPermissions(all)
    assertEquals(true, call("enableTrackingRemoteControl")["remoteControlEnabled"])
    assertEquals("Ready to start tracking when asked.", text())
    // The server posts a new start request; coming back to the foreground applies it, with
    // configVersion 2 and a 30 s interval.
    h.server.setControl(JSONObject("""{"startRequestVersion":1,"enabled":true,"intervalSeconds":30,"configVersion":2}"""))
    h.activity.pause().stop().restart().resume()
    val state = call("getTrackingState")
    assertEquals(listOf(true, 2.0, 30.0), listOf("collecting", "appliedConfigVersion", "intervalSeconds").map(state::get))
  }

  @Test
  fun statusReports() {
    conf()
    h.setPermissions(all)
    call("startTracking")
    // Every status the server stored for d1, in order.
    val seen = { device().getJSONArray("statuses").run { List(length()) { getJSONObject(it) } } }
    until { seen().last().getBoolean("collecting") }
    // Sequences run 1, 2, 3 and so on, with no gap or repeat.
    assertEquals(List(seen().size) { it + 1 }, seen().map { it.getInt("sequence") })
    // The early reports say unauthorized and the later ones authorized, with no other value.
    assertEquals(listOf(false, true), seen().map { it.getBoolean("authorized") }.distinct())
  }

  /**
   * Null when parse throws, otherwise the endpoint it kept.
   */
  private fun parse(endpoint: String, id: String = "d", token: String = "t") = runCatching {
    TrackingSettings.parse("""{"endpoint":"$endpoint","deviceId":"$id","token":"$token"}""", h.app)
  }.getOrNull()?.endpoint

  @Test
  fun settingsNeedHttpsOrLocalHttpInDebug() {
    // Surrounding spaces and trailing slashes are trimmed.
    assertEquals("https://x.org/a", parse(" https://x.org/a// "))
    assertEquals("http://127.0.0.1:9", parse("http://127.0.0.1:9"))
    // Refused: plain http to a non-local host, user info in the URL, a slash in the device id, and
    // a space in the token.
    val bad = listOf(parse("http://x.org"), parse("https://u@x.org"), parse("https://x.org", "a/b"), parse("https://x.org", token = "a b"))
    // Clearing FLAG_DEBUGGABLE makes local http refused as well, which gives the fifth null.
    h.app.applicationInfo.flags = h.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    assertEquals(List(5) { null }, bad + parse("http://127.0.0.1:9"))
  }

  /**
   * Seconds become milliseconds plus 1; the longitude is fixed at 20.
   */
  private fun s(t: Double, lat: Double = 10.0, accuracy: Double = 5.0, speed: Double? = null) =
    Sample(lat, 20.0, accuracy, (t * 1000).toLong() + 1, speed)

  private fun kept(vararg samples: Sample): List<Boolean> {
    var policy = TrackingSamplingPolicy()
    // Each evaluate returns the next policy, which the following sample uses, so the list holds
    // one decision per sample in turn.
    return samples.map { sample -> policy.evaluate(sample, 60).also { policy = it.policy }.shouldPersist }
  }

  @Test
  fun samplingFollowsMovementAccuracyAndTolerance() {
    // With a 60 s interval, samples at 30 s and 59.4 s are dropped and 59.5 s is kept, so a sample
    // within half a second of the interval counts as due.
    assertEquals(listOf(true, false, false, true), kept(s(0.0), s(30.0), s(59.4), s(59.5)))
    // A moving sample at 15 s is kept, and so is 29.5 s, though both come before 60 s.
    assertEquals(listOf(true, true, true), kept(s(0.0), s(15.0, speed = 1.0), s(29.5)))
    // 0.0003 degrees north at 20 s is kept as movement; accuracy 150 is dropped at 35 s but kept
    // at 80 s.
    assertEquals(listOf(true, true, false, true), kept(s(0.0), s(20.0, 10.0003), s(35.0, 10.0, 150.0), s(80.0, 10.0, 150.0)))
  }

  @Test
  fun statusQueueDedupesBacksOffAndDropsStaleCompletions() {
    val o = TrackingStatusQueue.Observation(TrackingSettings("https://x", "d", "t"), 1, true, false, "a")
    val q = TrackingStatusQueue()
    // A change only in observedAt is not a new status, but the same observation 60 s later is
    // accepted again.
    assertEquals(listOf(true, false, true), listOf(q.update(o, 0), q.update(o.copy(observedAt = "b"), 1), q.update(o, 60_000)))
    q.complete(q.begin(60_000) { 1 }!!, false, 60_000)
    // Each failure doubles the wait: 60 s after the first failure, 120 s after the second.
    val delays = listOf(q.delayMillis(60_000)) + q.complete(q.begin(120_000) { 2 }!!, false, 120_000).let { q.delayMillis(120_000) }
    val sent = q.begin(240_000) { 3 }!!
    // A newer observation arrives while status 3 is in flight, and completing 3 must leave it
    // queued.
    q.update(o.copy(collecting = true), 240_000)
    q.complete(sent, true, 240_000)
    // Completing the same status a second time is stale and changes nothing, so the next begin
    // sends sequence 4 with collecting true.
    q.complete(sent, false, 240_000)
    val next = q.begin(240_000) { 4 }!!.status
    assertEquals(listOf(60_000L, 120_000L, 4L, true), delays + next.sequence + next.collecting)
  }

  @Test
  fun remoteControlStartsOnlyOnNewRequestsAfterTheBaseline() {
    var c = TrackingRemoteControl()
    fun start(v: Int, on: Boolean = true) = c.observe(v, on).also { c = it.state }.start
    val off = start(1)
    c = c.enable()
    // Version 1 comes before enabling and cannot start. After enabling, 3 only sets the baseline,
    // and 4 has its flag off. 5 is new and starts, while a repeated 5 does not. Enabling again
    // keeps the baseline, so 6 starts. Revoking clears it, so 8 becomes the new baseline.
    val starts = listOf(off, start(3), start(4, false), start(5), start(5)).also { c = c.enable() } + start(6)
    c = c.revoke().enable()
    assertEquals(listOf(false, false, false, true, false, true, false), starts + start(8))
  }

  @Test
  fun registrationTakesStoredOnReconnectElseAcceptance() {
    val r = TrackingDeviceRegistration
    assertEquals(false, r.afterResponse(true, false, true, null, false) || r.afterResponse(false, true, true, true, false))
    assertEquals(true, r.afterResponse(false, true, false, true, null) && r.afterResponse(true, true, false, false, null))
  }

  @Test
  fun trackingStateKeepsNumbersBooleansAndStrings() {
    val json = JSONObject().put("a", 3).put("b", true).put("c", "x").put("d", JSONArray()).put("e", JSONObject.NULL)
    // Numbers come back as Double and booleans and strings as they are; arrays and JSON nulls are
    // left out.
    assertEquals(mapOf("a" to 3.0, "b" to true, "c" to "x"), json.toTrackingState())
  }
}
