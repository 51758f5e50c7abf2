package com.beltatia.geodemo

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

/**
 * MainApplication — Classe de Application que integra o Expo e o React Native.
 */
class MainApplication : Application(), ReactApplication {

  /**
   * lazy builds the host once, on first access, with the packages from PackageList.
   */
  override val reactHost: ReactHost by lazy {
    /**
     * ExpoReactHostFactory.getDefaultReactHost() cria o ReactHost com os pacotes
     * obtidos por PackageList(this).packages.
     */
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Nível de release do React Native; valores inválidos caem em STABLE.
    val releaseLevel =
      try {
        // "stable" uppercases to "STABLE", so valueOf matches. The fallback applies only if the
        // string matches no ReleaseLevel constant.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    // This is set before loadReactNative runs, so the level is in place when React Native loads.
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel

    ReactNativeApplicationEntryPoint.loadReactNative(this)

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Repassa a mudança de configuração (ex.: rotação de tela) aos módulos do Expo.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
