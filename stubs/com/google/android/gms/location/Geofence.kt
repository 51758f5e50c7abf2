// SKELETON: the Google Play services geofencing stand-in (issue 3) fills this.
package com.google.android.gms.location

interface Geofence {
  val requestId: String

  companion object {
    const val GEOFENCE_TRANSITION_ENTER = 1
    const val GEOFENCE_TRANSITION_EXIT = 2
  }
}
