package expo.modules.geomonitoring

import android.content.Context
import expo.modules.kotlin.Promise

// SKELETON: filled by the tracking work (issue 4).
class TrackingEngine private constructor(private val context: Context) {
  companion object {
    @Volatile private var instance: TrackingEngine? = null

    fun get(context: Context): TrackingEngine =
      instance ?: synchronized(this) { instance ?: TrackingEngine(context.applicationContext).also { instance = it } }
  }

  fun registerListener(listener: (Map<String, Any?>) -> Unit) {}

  fun unregisterListener(listener: (Map<String, Any?>) -> Unit) {}

  fun restoreRemoteControl() {}

  fun configure(configJson: String, promise: Promise): Unit = TODO()

  fun start(promise: Promise): Unit = TODO()

  fun stop(promise: Promise): Unit = TODO()

  fun enableRemoteControl(promise: Promise): Unit = TODO()

  fun state(promise: Promise): Unit = TODO()

  fun sync(promise: Promise): Unit = TODO()

  fun inject(location: Map<String, Any?>, promise: Promise): Unit = TODO()
}
