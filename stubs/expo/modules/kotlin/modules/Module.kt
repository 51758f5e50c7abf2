// Stand-in for Expo's Module: a native module described by its definition.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) = appContext.emit(name, body)

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.emit(name, body)
}
