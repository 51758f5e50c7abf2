// Stand-in for React Native's ReactHost: the runtime that an activity loads and drives.
package com.facebook.react

import android.app.Activity

interface ReactHost {
  fun start(activity: Activity)

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)
}
