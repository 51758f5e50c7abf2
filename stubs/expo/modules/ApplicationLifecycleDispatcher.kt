// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the application's creation and
// configuration changes to the registered listeners.
package expo.modules

import android.app.Application
import android.content.res.Configuration
import java.util.concurrent.CopyOnWriteArrayList

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
  /**
   * Callers fill this; Expo collects listeners from its generated package list.
   */
  val listeners = CopyOnWriteArrayList<ApplicationLifecycleListener>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
