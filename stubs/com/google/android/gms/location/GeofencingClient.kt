// SKELETON: the Google Play services geofencing stand-in (issue 3) fills this.
package com.google.android.gms.location

class GeofencingClient {
  companion object {
    /** The device's position, as the start and tests play it. */
    fun moveDevice(latitude: Double, longitude: Double) {}
  }
}
