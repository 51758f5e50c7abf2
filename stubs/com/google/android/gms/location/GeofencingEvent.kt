// SKELETON: the Google Play services geofencing stand-in (issue 3) fills this.
package com.google.android.gms.location

import android.content.Intent

class GeofencingEvent(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) {
  fun hasError(): Boolean = false

  companion object {
    fun fromIntent(intent: Intent): GeofencingEvent? = null
  }
}
