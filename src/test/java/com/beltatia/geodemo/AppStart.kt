/*
 * Runs one scripted session as a single JUnit test. Each non-blank line is parsed as a JSON
 * object, and its first matching key picks an action on AppHarness. Call results, host events,
 * server dumps and notification changes are each printed as one JSON line. After every line the
 * harness is pumped and the notification texts are compared with the last ones, so notification
 * output appears only when something changed.
 */
package com.beltatia.geodemo

import android.content.res.Configuration
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: boots the app under Robolectric and plays the JavaScript, the user, the device and the
 * tracking server's operator from a script of JSON lines (-Dscript=FILE; see README). "$SERVER" in a
 * line stands for the stub tracking server's endpoint, "$EVENT" for the last queue record's id.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  /**
   * Synchronized so that lines printed from event listeners and lines printed from the script loop
   * do not interleave.
   */
  private fun out(line: JSONObject) = synchronized(this) { println(line) }

  @Test
  fun play() {
    val script = System.getProperty("script").orEmpty()
    // A missing property reads as empty and is refused, as is any value starting with $.
    require(script.isNotBlank() && !script.startsWith("$")) { "Give a script: -Dscript=examples/geo.jsonl" }
    val harness = AppHarness()
    // Updated by the listener below; until the first onQueueChanged event, $EVENT is replaced with
    // nothing.
    var lastEvent = ""
    // Registered before start(), so events sent during startup are printed too.
    harness.host.eventListeners += { name, body ->
      val json = AppHarness.json(body) as JSONObject
      if (name == "onQueueChanged") lastEvent = json.optString("eventId")
      out(JSONObject().put("event", name).put("body", json))
    }
    harness.start()
    var shown = harness.notificationTexts()
    for (raw in File(script).readLines().filter { it.isNotBlank() }) {
      // $SERVER is replaced only when the line contains it, because reading harness.endpoint
      // starts the tracking server.
      val line = JSONObject(
        (if ("\$SERVER" in raw) raw.replace("\$SERVER", harness.endpoint) else raw).replace("\$EVENT", lastEvent)
      )
      // The first matching key wins, so a line with both call and location only makes the call; a
      // line matching no key does nothing but is still pumped below.
      when {
        line.has("call") -> {
          // JSON arguments are turned into plain Kotlin maps, lists and nulls before the call.
          val args = plain(line.optJSONArray("args") ?: JSONArray()) as List<*>
          val outcome = harness.call(line.getString("call"), *args.toTypedArray())
          val result = JSONObject().put("call", line.getString("call"))
          if (outcome.resolved) result.put("resolved", AppHarness.json(outcome.value))
          else result.put("rejected", JSONObject().put("code", outcome.code).put("message", outcome.message))
          out(result)
        }
        // Only stages the answer; a later call line opens the dialog that uses it.
        line.has("grant") || line.has("deny") -> harness.answerDialog(names(line, "grant"), names(line, "deny"))
        line.has("location") -> line.getJSONObject("location").run {
          // Accuracy defaults to 5 and time to now; speed stays unset when the line has none.
          harness.location(
            getDouble("latitude"), getDouble("longitude"), optDouble("accuracy", 5.0).toFloat(),
            if (has("speed")) getDouble("speed").toFloat() else null, optLong("time", System.currentTimeMillis()),
          )
        }
        line.has("app") -> app(harness, line.getString("app"))
        // Checked before the next branch, which needs an object and would throw on the string
        // show.
        line.optString("server") == "show" -> out(JSONObject().put("server", harness.server.show()))
        line.has("server") -> harness.server.setControl(line.getJSONObject("server"))
        line.has("wait") -> harness.wait(line.getDouble("wait"))
      }
      harness.pump()
      val texts = harness.notificationTexts()
      // When every notification is gone, one null notification line is printed; otherwise every
      // current text is printed, unchanged ones included.
      if (texts != shown) texts.values.ifEmpty { listOf(null) }.forEach { out(JSONObject().put("notification", it ?: JSONObject.NULL)) }
      shown = texts
    }
  }

  private fun app(harness: AppHarness, action: String) {
    val activity = harness.activity
    when (action) {
      "background" -> activity.pause().stop()
      "foreground" -> activity.restart().resume()
      "back" -> {
        // Back may finish the activity or only move the task back; only a finishing activity is
        // taken through destroy.
        activity.get().onBackPressed()
        if (activity.get().isFinishing) activity.pause().stop().destroy()
        out(JSONObject().put("app", if (activity.get().isFinishing) "finished" else "moved to back"))
      }
      "rotate" -> {
        val config = Configuration(harness.app.resources.configuration).apply {
          // Flips the orientation: landscape becomes portrait, and anything else becomes
          // landscape.
          orientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_PORTRAIT
          else Configuration.ORIENTATION_LANDSCAPE
        }
        // Both the activity and the application get the new configuration, so the application's
        // lifecycle listeners see it too.
        activity.configurationChange(config)
        harness.app.onConfigurationChanged(config)
      }
    }
  }

  private fun names(line: JSONObject, key: String) =
    (plain(line.optJSONArray(key) ?: JSONArray()) as List<*>).map { it.toString() }

  /**
   * Converts JSON into Kotlin values recursively, with JSONObject.NULL becoming null; numbers and
   * strings pass through.
   */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
