// Stand-in for Expo's module definition DSL: name, events, lifecycle blocks and async functions.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class AsyncFunction(private val types: List<Class<*>>, private val body: (List<Any?>) -> Any?) {
  /** A last Promise parameter is handed the call's promise; else the return value resolves it. */
  fun call(args: List<Any?>, promise: Promise) {
    // Runs the body on the calling thread; Expo runs async functions on a module queue.
    try {
      if (types.lastOrNull() == Promise::class.java) {
        require(args.size == types.size - 1) { "Expected ${types.size - 1} arguments, got ${args.size}." }
        body(args + promise)
      } else {
        require(args.size == types.size) { "Expected ${types.size} arguments, got ${args.size}." }
        promise.resolve(body(args))
      }
    } catch (e: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", e.message ?: e.toString(), e)
    }
  }
}

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onActivityEntersForeground = mutableListOf<() -> Unit>()
  val functions = mutableMapOf<String, AsyncFunction>()
}

class ModuleDefinitionBuilder(val data: ModuleDefinitionData = ModuleDefinitionData()) {
  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    data.onActivityEntersForeground += body
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) {
    data.functions[name] = AsyncFunction(emptyList()) { body() }
  }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    data.functions[name] = AsyncFunction(listOf(P0::class.java)) { body(it[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    data.functions[name] = AsyncFunction(listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
