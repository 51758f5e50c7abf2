// Stand-in for Google Play services' Geofence: a circle to watch, made by its Builder.
package com.google.android.gms.location

interface Geofence {
  val requestId: String

  class Builder {
    private var c = Circle("", 0.0, 0.0, 0f, 0)

    fun setRequestId(id: String) = apply { c = c.copy(requestId = id) }

    fun setCircularRegion(lat: Double, lon: Double, radius: Float) = apply { c = c.copy(lat = lat, lon = lon, radius = radius) }

    // Only NEVER_EXPIRE is asked for.
    fun setExpirationDuration(millis: Long) = this

    fun setTransitionTypes(types: Int) = apply { c = c.copy(types = types) }

    /**
     * Checks nothing; Play services throws here if ID, region, transitions or expiration is unset.
     */
    fun build(): Geofence = c
  }

  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
    const val NEVER_EXPIRE = -1L
  }
}

internal data class Circle(
  override val requestId: String, val lat: Double, val lon: Double, val radius: Float, val types: Int,
) : Geofence
