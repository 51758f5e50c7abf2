// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the flags the app reads and sets.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  var fabricEnabled: Boolean = true
}
