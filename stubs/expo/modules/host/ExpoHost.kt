/*
 * Stand-in for the Expo / React Native host that loads native modules and runs the app's
 * JavaScript, which can't run off a device. It plays the host's part only: loads a module with a
 * context and the current activity (running OnCreate), calls a function by name with the arguments
 * JavaScript would pass and gives back its result or its promise's outcome, hands declared events to
 * a listener, and passes on the activity's keys and user-leave and the module's destroy.
 */
package expo.modules.host

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** A promise rejected, or a function that threw, as JavaScript sees it. */
class JsError(val code: String, message: String?) : Exception(message)

class ExpoHost(
  private val context: Context,
  private val activity: Activity? = null,
  packages: List<Package> = emptyList(),
) {
  /** Gets every event that a module declared and sent. */
  var listener: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }

  private val loaded = mutableListOf<ModuleDefinitionBuilder>()
  internal val keyHandlers = activity?.let { a -> packages.flatMap { it.createReactActivityHandlers(a) } }.orEmpty()

  init {
    (activity as? HostActivity)?.host = this
  }

  /** Loads [module] as the app's JavaScript requires it, and returns what JavaScript holds of it. */
  fun load(module: Module): JsModule {
    module.appContext = AppContext(context, activity)
    val definition = module.definition()
    module.onEvent = { name, body -> if (name in definition.events) listener(name, body) }
    loaded += definition
    definition.onCreate()
    return JsModule(definition)
  }

  internal fun userLeaves() = loaded.forEach { it.onUserLeaves() }

  inner class JsModule internal constructor(private val definition: ModuleDefinitionBuilder) {
    val name get() = definition.name

    /** Calls [function]; an AsyncFunction's promise is waited for, and its rejection thrown. */
    fun call(function: String, vararg args: Any?): Any? {
      val body = definition.functions[function] ?: throw JsError("ERR_NO_FUNCTION", "$name.$function")
      val outcome = CompletableFuture<Any?>()
      body(args.toList(), object : Promise {
        override fun resolve(value: Any?) { outcome.complete(if (value == Unit) null else value) }
        override fun reject(code: String, message: String?, cause: Throwable?) {
          outcome.completeExceptionally(JsError(code, message))
        }
      })
      return try { outcome.get(10, TimeUnit.SECONDS) } catch (e: ExecutionException) { throw e.cause!! }
    }

    /** The module is released, as when the app's JavaScript reloads. */
    fun destroy() {
      loaded -= definition
      definition.onDestroy()
    }
  }
}

/** The app's activity as Expo runs it: key presses go to the packages' handlers first. */
open class HostActivity : ComponentActivity() {
  internal var host: ExpoHost? = null

  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    val consumed = host?.keyHandlers?.map { it.onKeyDown(keyCode, event) }?.any { it } == true
    return consumed || super.onKeyDown(keyCode, event)
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    host?.userLeaves()
  }
}
