package com.beltatia.geodemo

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * MainActivity — Activity principal do aplicativo Expo/React Native.
 *
 * A interface é renderizada pelo React Native; o splash screen do Expo é registrado
 * antes de a Activity ser criada.
 */
class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registra o splash screen do Expo na MainActivity do Android para evitar flash de tela preta ou branca.
    SplashScreenManager.registerOnActivity(this)
    // The splash is registered before super.onCreate on purpose. Passing null instead of
    // savedInstanceState means saved instance state is never restored into the Activity.
    super.onCreate(null)
  }

  /**
   * Define o nome do componente JavaScript que será renderizado.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Cria o ReactActivityDelegate envolvido pelo wrapper do Expo.
   * A flag `DefaultNewArchitectureEntryPoint.fabricEnabled` controla se o runtime usa o
   * renderizador Fabric.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled,
          ) {},
      )

  /**
   * Comportamento do botão voltar para Android 11 e inferior (SDK <= 30):
   * tenta mover a tarefa para segundo plano em vez de encerrar a Activity;
   * se não conseguir, recorre ao `super.invokeDefaultOnBackPressed()`.
   */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack(false) moves the task only when this Activity is its root. If it
          // returns false, the default handling runs instead.
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          // Return here so the default handling does not also run after the task has been moved
          // back.
          return
      }
      super.invokeDefaultOnBackPressed()
  }
}
