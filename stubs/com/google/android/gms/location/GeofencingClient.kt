// Stand-in for Google Play services' GeofencingClient: keeps the circles process-wide; told the
// device's position, it sends the PendingIntent of each circle entered or left.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat.isLocationEnabled
import com.google.android.gms.tasks.Task
import java.util.concurrent.CopyOnWriteArrayList

class GeofencingClient internal constructor(context: Context) {
  init {
    // A new application (a fresh install) starts with no circles.
    if (app !== context.applicationContext) entries.clear()
    app = context.applicationContext
  }

  fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void?> {
    // Checks no location permission, unlike Play services, and fails with a plain Exception rather
    // than an ApiException.
    if (!isLocationEnabled(app!!.getSystemService(LocationManager::class.java)!!)) return Task(null, Exception("1000: GEOFENCE_NOT_AVAILABLE"))
    for (fence in request.geofences) {
      entries.removeAll { it.fence.requestId == fence.requestId }
      // No cap, unlike Play services' limit of 100 active geofences per app.
      entries += Entry(fence as Circle, intent)
    }
    return Task(null)
  }

  fun removeGeofences(intent: PendingIntent) = Task<Void?>(null).also { entries.removeAll { it.intent == intent } }

  private class Entry(val fence: Circle, val intent: PendingIntent, var inside: Boolean = false)

  companion object {
    private val entries = CopyOnWriteArrayList<Entry>()
    private var app: Context? = null

    fun moveDevice(latitude: Double, longitude: Double) {
      val d = FloatArray(1)
      val moved = entries.filter {
        Location.distanceBetween(latitude, longitude, it.fence.lat, it.fence.lon, d)
        (d[0] <= it.fence.radius) != it.inside
      }.onEach { it.inside = !it.inside }
      for ((key, list) in moved.groupBy { it.intent to it.inside }) {
        val transition = if (key.second) Geofence.GEOFENCE_TRANSITION_ENTER else Geofence.GEOFENCE_TRANSITION_EXIT
        val ids = list.filter { it.fence.types and transition != 0 }.map { it.fence.requestId }
        if (ids.isNotEmpty()) {
          key.first.send(app, 0, Intent().putExtra("gms.transition", transition).putExtra("gms.ids", ArrayList(ids)))
        }
      }
    }
  }
}
