/*
 * Checks the boot path through AppHarness. The entry points are loaded and the harness's activity
 * is the one SplashScreenManager holds. Back moves the task on API 30 but finishes the activity on
 * 35, and a configuration change on the application reaches ApplicationLifecycleDispatcher's
 * listeners.
 */
package com.beltatia.geodemo

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsAndActivityLoadsTheModule() {
    val harness = AppHarness().start()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    // Reading reactHost twice must return the same instance.
    assertSame(harness.app.reactHost, harness.app.reactHost)
    assertSame(harness.activity.get(), SplashScreenManager.activity)
    // The module was created and its OnCreate ran: its functions answer.
    val state = harness.call("getMonitoringState")
    assertTrue(state.resolved)
  }

  @Test
  fun backMovesTheTaskBackOnSdk30AndFinishesOn35() {
    val harness = AppHarness().start()
    // SDK_INT is set by reflection to choose the branch.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    harness.activity.get().invokeDefaultOnBackPressed()
    assertTrue(shadowOf(harness.activity.get()).isTaskMovedToBack)
    assertFalse(harness.activity.get().isFinishing)

    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    // A fresh harness and activity check API 35 on an activity whose task has not been moved back.
    val second = AppHarness().start()
    second.activity.get().invokeDefaultOnBackPressed()
    assertFalse(shadowOf(second.activity.get()).isTaskMovedToBack)
    assertTrue(second.activity.get().isFinishing)
  }

  @Test
  fun configurationChangeReachesTheDispatcher() {
    val harness = AppHarness().start()
    val seen = mutableListOf<Configuration>()
    val listener = object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    // Removed in finally because the dispatcher's listener list is shared by every test in the
    // process.
    ApplicationLifecycleDispatcher.listeners += listener
    try {
      val config = Configuration(harness.app.resources.configuration).apply {
        orientation = Configuration.ORIENTATION_LANDSCAPE
      }
      harness.app.onConfigurationChanged(config)
      // Exactly one delivery, equal to the configuration that was passed in.
      assertEquals(listOf(config), seen)
    } finally {
      ApplicationLifecycleDispatcher.listeners -= listener
    }
  }
}
