/*
 * Decides registration after a reply: on reconnect a known stored flag wins, then
 * sent-and-accepted confirms, else prior confirmation stands.
 */
package expo.modules.geomonitoring

internal object TrackingDeviceRegistration {

    fun afterResponse(
        confirmed: Boolean,
        sent: Boolean,
        reconnect: Boolean,
        accepted: Boolean?,
        stored: Boolean?,
    ): Boolean {
        if (reconnect && stored != null) return stored
        if (sent && accepted == true) return true
        return confirmed
    }
}
