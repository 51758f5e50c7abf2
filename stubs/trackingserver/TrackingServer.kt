// SKELETON: the tracking server stand-in (issue 4) fills this.
package trackingserver

import org.json.JSONObject

class TrackingServer {
  /** Starts on 127.0.0.1 and an ephemeral port; returns the endpoint, e.g. http://127.0.0.1:PORT */
  fun start(): String = TODO()

  fun stop() {}

  /** The operator's control values: configVersion, intervalSeconds, enabled, startRequestVersion. */
  fun setControl(values: JSONObject) {}

  /** What the server holds, per device. */
  fun show(): JSONObject = TODO()
}
