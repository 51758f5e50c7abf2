/*
 * Parses a JSON string into endpoint, device ID and token settings. Any value that fails a require
 * check throws IllegalArgumentException, and keys missing from the JSON fail inside JSONObject.
 */
package expo.modules.geomonitoring

import android.content.Context
import android.content.pm.ApplicationInfo
import java.net.URI
import org.json.JSONObject

data class TrackingSettings(
    val endpoint: String,
    val deviceId: String,
    val token: String,
) {
    companion object {
        fun parse(raw: String, context: Context): TrackingSettings {
            val value = JSONObject(raw)
            val endpoint = value.getString("endpoint").trim().trimEnd('/')
            val uri = URI(endpoint)
            val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            // URI keeps the brackets on an IPv6 host, so the loopback address is listed in both
            // forms.
            val localHost = uri.host in setOf("localhost", "127.0.0.1", "10.0.2.2", "::1", "[::1]")
            require(
                uri.scheme == "https" || (debug && localHost && uri.scheme == "http")
            ) { "The endpoint requires HTTPS; local HTTP is allowed only during development." }
            require(
                !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
                    uri.query == null && uri.fragment == null
            ) { "Invalid endpoint." }
            val deviceId = value.getString("deviceId").trim()
            require(Regex("[A-Za-z0-9_-]{1,128}").matches(deviceId)) { "Invalid device ID." }
            val token = value.getString("token").trim()
            // Besides the length limit, the token may contain no whitespace, no control character
            // below 0x20 and no DEL anywhere.
            require(token.length in 1..4096 && token.none { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f }) { "Invalid token." }
            return TrackingSettings(endpoint, deviceId, token)
        }
    }
}
