// Stand-in for the autolinked PackageList: no React Native package is linked here; Expo's modules
// come from expo-module.config.json (see ExpoReactHostFactory).
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage> get() = ArrayList()
}
