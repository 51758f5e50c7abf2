// Stand-in for React Native's entry point: there is no native library to load here.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}
