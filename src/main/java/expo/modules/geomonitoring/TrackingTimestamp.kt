/*
 * Turns epoch milliseconds into UTC text of the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z', with the Z
 * written as a literal letter; now() does the same for the current clock.
 */
package expo.modules.geomonitoring

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * ISO-8601 UTC timestamps with milliseconds, as the module's nowIso writes them.
 */
internal object TrackingTimestamp {
  fun now(): String = format(System.currentTimeMillis())

  fun format(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(millis))
}
