// Stand-in for Expo's Permissions interface: asks for permissions and settles a promise with the
// answer.
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  /** Shows the system dialog for [permissions]; [onResult] gets each one's grant afterwards. */
  fun askForPermissions(onResult: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    fun askForPermissionsWithPermissionsManager(
      permissionsManager: Permissions?,
      promise: Promise,
      vararg permissions: String,
    ) {
      if (permissionsManager == null) {
        promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
        return
      }
      permissionsManager.askForPermissions({ result ->
        val granted = result.values.all { it }
        // Only granted and status, never undetermined; Expo also sends expires and canAskAgain.
        promise.resolve(mapOf("granted" to granted, "status" to if (granted) "granted" else "denied"))
      }, *permissions)
    }
  }
}
