// Stand-in for Google Play services' GeofencingEvent: reads back what the GeofencingClient sent.
package com.google.android.gms.location

import android.content.Intent

class GeofencingEvent(val geofenceTransition: Int, val triggeringGeofences: List<Geofence>?) {
  // The stand-in sends no errors.
  fun hasError(): Boolean = false

  companion object {
    fun fromIntent(intent: Intent): GeofencingEvent? {
      val ids = intent.getStringArrayListExtra("gms.ids") ?: return null
      return GeofencingEvent(intent.getIntExtra("gms.transition", -1), ids.map { Circle(it, 0.0, 0.0, 0f, 0) })
    }
  }
}
