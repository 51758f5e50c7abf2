// Stand-in for Expo's SplashScreenManager: there is no splash to draw; it keeps the activity it was
// registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered = WeakReference<Activity>(null)

  val activity: Activity? get() = registered.get()

  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }
}
