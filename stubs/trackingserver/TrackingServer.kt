// Stand-in for the tracking server (JDK HttpServer, 127.0.0.1); a device's first registration fixes its token.
package trackingserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class TrackingServer {
  private val control = JSONObject()
    .put("configVersion", 1).put("intervalSeconds", 60).put("enabled", false).put("startRequestVersion", 0)
  private val devices = mutableMapOf<String, JSONObject>()

  /** Starts on 127.0.0.1 and an ephemeral port; returns the endpoint, e.g. http://127.0.0.1:PORT */
  fun start(): String {
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    http.createContext("/devices/") { exchange -> exchange.use { handle(it) } }
    http.start()
    return "http://127.0.0.1:${http.address.port}"
  }

  /** The operator's control values: configVersion, intervalSeconds, enabled, startRequestVersion. */
  @Synchronized
  fun setControl(values: JSONObject) {
    values.keys().forEach { control.put(it, values.get(it)) }
  }

  /** What the server holds, per device. */
  @Synchronized
  fun show(): JSONObject = JSONObject().also { all ->
    devices.forEach { (id, device) ->
      all.put(id, JSONObject(device.toString()).apply { remove("token") }.put("control", JSONObject(control.toString())))
    }
  }

  @Synchronized
  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path.removePrefix("/devices/").split("/")
    val text = exchange.requestBody.readBytes().decodeToString()
    val body = if (text.isBlank()) JSONObject() else JSONObject(text)
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val device = devices.getOrPut(path[0]) {
      JSONObject().put("statuses", JSONArray()).put("samples", JSONArray()).put("lastSequence", -1L)
    }
    val profile = device.optJSONObject("profile")
    val (status, answer) = when {
      device.has("token") && device.getString("token") != token -> 401 to JSONObject()
      exchange.requestMethod == "PUT" && path.size == 1 -> {
        if (profile != null && profile.optString("hardware") != body.optString("hardware")) 409 to JSONObject()
        else {
          device.put("token", token).put("profile", body)
          200 to JSONObject().put("accepted", true)
        }
      }
      exchange.requestMethod == "GET" && path.getOrNull(1) == "control" ->
        200 to JSONObject(control.toString()).put("stored", profile != null)
      exchange.requestMethod == "POST" && path.getOrNull(1) == "status" -> {
        val kept = body.getLong("sequence") >= device.getLong("lastSequence")
        if (kept) device.put("lastSequence", body.getLong("sequence")).getJSONArray("statuses").put(body)
        200 to JSONObject().put("kept", kept)
      }
      exchange.requestMethod == "POST" && path.getOrNull(1) == "locations" -> {
        val samples = body.getJSONArray("samples")
        for (i in 0 until samples.length()) device.getJSONArray("samples").put(samples.get(i))
        200 to JSONObject().put("stored", samples.length())
      }
      else -> 404 to JSONObject()
    }
    val bytes = answer.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
