// Stand-in for Google Play services' LocationServices: hands out the geofencing client.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
  fun getGeofencingClient(context: Context) = GeofencingClient(context.applicationContext)
}
