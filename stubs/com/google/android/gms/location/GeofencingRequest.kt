// Stand-in for Google Play services' GeofencingRequest: the geofences to add.
package com.google.android.gms.location

class GeofencingRequest internal constructor(internal val geofences: List<Geofence>) {
  class Builder {
    private val list = mutableListOf<Geofence>()

    fun addGeofences(geofences: List<Geofence>) = apply { list += geofences }

    fun build() = GeofencingRequest(list.toList().also { require(it.isNotEmpty()) { "No geofence was added." } })
  }
}
