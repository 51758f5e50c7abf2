/*
 * Holds one status report and turns it into a JSONObject whose keys repeat the property names; the
 * queue builds it from an observation plus a sequence number.
 */
package expo.modules.geomonitoring

import org.json.JSONObject

data class TrackingStatus(
    val sequence: Long,
    val appliedConfigVersion: Int,
    val authorized: Boolean,
    val collecting: Boolean,
    val observedAt: String,
    val remoteControlEnabled: Boolean = false,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("sequence", sequence)
            .put("appliedConfigVersion", appliedConfigVersion)
            .put("authorized", authorized)
            .put("collecting", collecting)
            .put("observedAt", observedAt)
            .put("remoteControlEnabled", remoteControlEnabled)
}
