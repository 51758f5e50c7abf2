// Stand-in for Expo's ExpoReactHostFactory and the React Native host it builds. No JavaScript runs:
// the host creates the Expo modules listed in the project's expo-module.config.json, runs their
// lifecycle blocks from the activity's lifecycle, and lets a caller (the start, tests) call a module
// function by name and listen to the modules' events.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object ExpoReactHostFactory {
  /**
   * Ignores packageList; Expo's factory builds the host from those packages.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context)
}

class ExpoReactHost(private val context: Context) : ReactHost {
  /** Every module event, as (name, body): body is a Bundle or a Map. */
  val eventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  /** The system permission dialog: the user's answer to it changes what the app holds. */
  var permissionDialog: (Array<out String>) -> Unit = {}

  private val modules = linkedMapOf<String, ModuleDefinitionData>()
  private var paused = false

  private val permissions = object : Permissions {
    override fun askForPermissions(onResult: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
      permissionDialog(permissions)
      // Reads the grants as soon as the dialog call returns; Expo waits for the user's answer.
      onResult(permissions.associateWith {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
      })
    }
  }

  override fun start(activity: Activity) {
    if (modules.isNotEmpty()) return
    // Expo takes its module list from generated code, not from this JSON at run time.
    val config = javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")
      .use { JSONObject(it.reader().readText()) }
    val names = config.getJSONObject("android").getJSONArray("modules")
    val appContext = AppContext(context.applicationContext, permissions) { name, body ->
      eventListeners.forEach { it(name, body) }
    }
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = definition
      definition.onCreate.forEach { it() }
    }
  }

  override fun onHostResume(activity: Activity) {
    if (!paused) return
    paused = false
    modules.values.forEach { definition -> definition.onActivityEntersForeground.forEach { it() } }
  }

  override fun onHostPause(activity: Activity) {
    paused = true
  }

  override fun onHostDestroy(activity: Activity) {
    modules.values.forEach { definition -> definition.onDestroy.forEach { it() } }
    modules.clear()
  }

  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val target = modules[module]?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not defined.", null)
    target.call(args, promise)
  }
}
