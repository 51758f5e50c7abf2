// Stand-in for Expo's AppContext: the application context, the permissions manager and the way
// events reach the JavaScript side.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions

class AppContext(
  val reactContext: Context?,
  val permissions: Permissions?,
  internal val emit: (String, Any?) -> Unit,
)
