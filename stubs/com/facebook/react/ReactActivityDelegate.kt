// Stand-in for React Native's ReactActivityDelegate: loads the application's ReactHost for its
// activity and passes the activity's lifecycle to it.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  private val host get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = host.start(activity)

  open fun onResume() = host.onHostResume(activity)

  open fun onPause() = host.onHostPause(activity)

  open fun onDestroy() = host.onHostDestroy(activity)
}
