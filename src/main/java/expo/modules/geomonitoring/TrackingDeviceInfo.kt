/*
 * Builds JSON snapshots of the Android device. collectProfile gathers mostly static hardware,
 * display and install details. collectState merges a caller's tracking map with live memory,
 * battery, network, permission, power, storage, locale and app version readings. Every value
 * passes through the private field extension, so a reading that fails or is missing leaves its key
 * absent instead of aborting the snapshot. applicationInfo serves both paths, and its profile flag
 * chooses install fields or version fields.
 */
package expo.modules.geomonitoring

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone

/**
 * Holds only the Context, and each call reads fresh system values, so nothing is cached between
 * calls.
 */
internal class TrackingDeviceInfo(private val context: Context) {

    /**
     * Returns a new object on each call. supportedAbis is capped at 16 entries of at most 64
     * characters each.
     */
    fun collectProfile(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("platform", "android")
        .put("collectedAt", TrackingTimestamp.now())
        .put(
            "hardware",
            JSONObject()
                .field("manufacturer") { Build.MANUFACTURER }
                .field("brand") { Build.BRAND }
                .field("model") { Build.MODEL }
                .field("device") { Build.DEVICE }
                .field("product") { Build.PRODUCT }
                .field("processorCount") { Runtime.getRuntime().availableProcessors() }
                .field("supportedAbis") { JSONArray(Build.SUPPORTED_ABIS.take(16).map { it.take(64) }) }
                .also { hardware ->
                    runCatching {
                        // The memory read sits outside field, so runCatching here keeps a failing
                        // lookup from breaking the profile, and a null ActivityManager just skips
                        // the key.
                        context
                            .getSystemService(ActivityManager::class.java)
                            ?.also { activityManager ->
                                val memoryInfo = ActivityManager.MemoryInfo()
                                activityManager.getMemoryInfo(memoryInfo)
                                hardware.field("totalMemoryBytes") {
                                    // A total of 0 or less becomes null, which field drops.
                                    memoryInfo.totalMem.takeIf { total -> total > 0L }
                                }
                            }
                    }
                },
        )
        .put(
            "os",
            JSONObject()
                .field("name") { "Android" },
        )
        .put("app", applicationInfo(profile = true))
        .put(
            "display",
            JSONObject()
                .field("widthPixels") { context.resources.displayMetrics.widthPixels }
                .field("heightPixels") { context.resources.displayMetrics.heightPixels }
                .field("densityDpi") { context.resources.displayMetrics.densityDpi }
                .field("scale") { context.resources.displayMetrics.density },
        )

    fun collectState(tracking: Map<String, Any?>): Map<String, Any?> {
        // Starts from a copy of the caller's map, so any same-named key, such as schemaVersion or
        // observedAt, is overwritten by the readings below.
        val status = JSONObject(tracking)
            .put("schemaVersion", 1)
            .put("observedAt", TrackingTimestamp.now())

        runCatching {
            context
                .getSystemService(ActivityManager::class.java)
                ?.also { activityManager ->
                    val memoryInfo = ActivityManager.MemoryInfo()
                    activityManager.getMemoryInfo(memoryInfo)
                    status.field("memoryAvailableBytes") {
                        // Unlike totalMem in the profile, 0 is kept here and only negative values
                        // are dropped.
                        memoryInfo.availMem.takeIf { available -> available >= 0L }
                    }
                    status.field("memoryLow") { memoryInfo.lowMemory }
                }
        }

        // Each helper writes distinct keys into status in place and catches its own failures.
        battery(status)
        network(status)
        permissions(status)

        status
            .field("powerSaveMode") {
                // A null PowerManager yields null, and the key is left out.
                context.getSystemService(PowerManager::class.java)?.isPowerSaveMode
            }
            .field("ignoringBatteryOptimizations") {
                context.getSystemService(PowerManager::class.java)
                    ?.isIgnoringBatteryOptimizations(context.packageName)
            }

        runCatching {
            // Reads the volume holding the app's files directory. If StatFs throws, both storage
            // keys are omitted.
            val statFs = StatFs(context.filesDir.absolutePath)
            status.field("storageAvailableBytes") { statFs.availableBytes }
            status.field("storageTotalBytes") { statFs.totalBytes }
        }

        // Uptime counts whole seconds since boot, including deep sleep, truncated: 90_500 ms
        // becomes 90.
        status
            .field("uptimeSeconds") { SystemClock.elapsedRealtime() / 1_000L }
            .field("osVersion") { Build.VERSION.RELEASE }
            .field("osApiLevel") { Build.VERSION.SDK_INT }
            .field("osBuildId") { Build.ID }
            .field("osSecurityPatch") { Build.VERSION.SECURITY_PATCH }
            .field("languageTag") {
                // Only the first configured locale is reported, and a null entry leaves the key
                // out.
                context.resources.configuration.locales[0]?.toLanguageTag()
            }
            .field("timeZone") { TimeZone.getDefault().id }
            .field("fontScale") { context.resources.configuration.fontScale }

        val app = applicationInfo(profile = false)
        // Lifts appVersion, appBuildNumber and appLastUpdateAt to the top level, replacing
        // same-named keys from the tracking map.
        app.keys().forEach { key -> status.put(key, app.get(key)) }
        return status.toTrackingState()
    }

    /**
     * profile=true yields packageName and firstInstallAt, and false yields version name, build
     * number and last update time. If getPackageInfo throws, only packageName can remain.
     */
    private fun applicationInfo(profile: Boolean): JSONObject = JSONObject().apply {
        if (profile) field("packageName") { context.packageName }
        runCatching {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (profile) {
                field("firstInstallAt") {
                    // Times of 0 or less become null and are omitted, so TrackingTimestamp.format
                    // only sees positive epoch milliseconds.
                    packageInfo.firstInstallTime.takeIf { it > 0L }?.let(TrackingTimestamp::format)
                }
            } else {
                field("appVersion") { packageInfo.versionName }
                field("appBuildNumber") {
                    // longVersionCode exists from API 28 and is sent as a string, e.g. 42 becomes
                    // "42", so field's string cleanup applies.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toString()
                    else @Suppress("DEPRECATION") packageInfo.versionCode.toString()
                }
                field("appLastUpdateAt") {
                    packageInfo.lastUpdateTime.takeIf { it > 0L }?.let(TrackingTimestamp::format)
                }
            }
        }
    }

    private fun battery(status: JSONObject) {
        runCatching {
            // With a null receiver nothing is registered, and the sticky battery intent is simply
            // returned. A null result exits with no battery keys.
            val intent = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ) ?: return

            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Level is a fraction of scale: 45 of 100 gives 0.45. Missing extras (-1) or a level
            // above scale leave batteryLevel out.
            if (scale > 0 && level >= 0 && level <= scale) {
                status.field("batteryLevel") { level.toDouble() / scale.toDouble() }
            }
            if (intent.hasExtra(BatteryManager.EXTRA_STATUS)) {
                status.field("batteryState") {
                    // Unrecognised codes map to "unknown", which field keeps only for this key.
                    when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                        BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                        BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                        BatteryManager.BATTERY_STATUS_FULL -> "full"
                        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not-charging"
                        else -> "unknown"
                    }
                }
            }
            if (intent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
                status.field("batteryTemperatureCelsius") {
                    // The extra is in tenths of a degree, so 315 becomes 31.5.
                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
                }
            }
        }
    }

    private fun network(status: JSONObject) {
        runCatching {
            // Without ACCESS_NETWORK_STATE, no network keys are written at all.
            if (!granted(Manifest.permission.ACCESS_NETWORK_STATE)) return
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
                ?: return
            val active = connectivityManager.activeNetwork
            // No active network is reported explicitly as "none" instead of being omitted.
            if (active == null) {
                status.put("networkType", "none")
                return
            }
            // Null capabilities leave networkType, networkMetered and internetValidated all
            // absent.
            val capabilities = connectivityManager.getNetworkCapabilities(active) ?: return
            status.field("networkType") {
                // Checks run in order, so VPN wins over the underlying Wi-Fi or cellular
                // transport, and Wi-Fi wins over cellular.
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
            }
            status.field("networkMetered") { connectivityManager.isActiveNetworkMetered }
            status.field("internetValidated") {
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        }
    }

    private fun permissions(status: JSONObject) {
        status
            .field("preciseLocationPermission") { granted(Manifest.permission.ACCESS_FINE_LOCATION) }
            .field("backgroundLocationPermission") { backgroundLocationGranted() }
            .field("locationPermission") {
                when {
                    // Either fine or coarse counts as a grant, and the background check then picks
                    // "background" or "foreground".
                    granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                        granted(Manifest.permission.ACCESS_COARSE_LOCATION) ->
                        if (backgroundLocationGranted()) "background" else "foreground"
                    else -> "denied"
                }
            }
            .field("locationEnabled") {
                context.getSystemService(LocationManager::class.java)?.let { manager ->
                    LocationManagerCompat.isLocationEnabled(manager)
                }
            }
            .field("notificationsEnabled") {
                context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled()
            }
    }

    /**
     * Before Android 10 there is no separate background permission, so any location grant counts
     * as background.
     */
    private fun backgroundLocationGranted(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    // Stores a sanitized value; nulls, blank strings, non-finite numbers and read failures are skipped.
    private fun JSONObject.field(key: String, read: () -> Any?): JSONObject {
        // Any exception from read or put is swallowed, leaving the key unset.
        runCatching {
            // Strings lose control characters and DEL, are trimmed and are cut to 256 characters,
            // e.g. "  Pixel\n" becomes "Pixel". An empty result, or "unknown" under any key but
            // batteryState, is dropped.
            when (val value = read()) {
                null -> Unit
                is String -> value
                    .filter { it >= ' ' && it != '\u007f' }
                    .trim()
                    .take(256)
                    .takeIf { it.isNotEmpty() && (it != "unknown" || key == "batteryState") }
                    ?.let { put(key, it) }
                is Number -> if (value.toDouble().isFinite()) put(key, value)
                else -> put(key, value)
            }
        }
        return this
    }
}
