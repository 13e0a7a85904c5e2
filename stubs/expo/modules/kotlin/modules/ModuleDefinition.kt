/*
 * Stand-in for expo-modules-core's module definition DSL (the Expo runtime can't run off a device).
 * Called members only: Name, Events, OnCreate, OnDestroy, OnUserLeavesActivity, Function with 0-4
 * typed arguments, and AsyncFunction with none or with a Promise. ExpoHost reads what was defined.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
    private set
  val events = mutableSetOf<String>()
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}
  internal var onUserLeaves: () -> Unit = {}

  /** Every function by name: it takes the JavaScript arguments and settles the promise. */
  @PublishedApi internal val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { onCreate = body }

  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun OnUserLeavesActivity(body: () -> Unit) { onUserLeaves = body }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { _, p -> p.resolve(body()) }
  }

  /** A failure of [body] rejects the promise instead of throwing. */
  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = { _, p ->
      try { p.resolve(body()) } catch (e: Exception) { p.reject("ERR_FUNCTION", e.message, e) }
    }
  }

  // Declared as extensions, so that a lambda with no parameters picks the members above and one
  // with typed parameters (or a Promise) picks these.
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { a, p -> p.resolve(body(arg(a, 0))) }
  }

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { a, p -> p.resolve(body(arg(a, 0), arg(a, 1))) }
  }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = { a, p -> p.resolve(body(arg(a, 0), arg(a, 1), arg(a, 2))) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.Function(
    name: String, crossinline body: (P0, P1, P2, P3) -> R
  ) {
    functions[name] = { a, p -> p.resolve(body(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3))) }
  }

  fun ModuleDefinitionBuilder.AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, p -> body(p) }
  }

  /** JavaScript numbers arrive as doubles; an Int parameter takes them whole. */
  @PublishedApi internal inline fun <reified T> arg(args: List<Any?>, i: Int): T {
    val v = args.getOrNull(i)
    return (if (v is Number && T::class == Int::class) v.toInt() else v) as T
  }
}
