/*
 * Stand-in for expo-modules-core's Module (the Expo runtime can't run off a device, and the library
 * is served only as sources that need Gradle, the NDK and React Native). Called members only:
 * appContext, sendEvent and definition. ExpoHost (expo.modules.host) loads modules and relays their
 * events.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

/** What the host hands a module: the React (application) context and the current activity. */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** Set by the host that loaded this module. */
  internal var onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  fun sendEvent(name: String, body: Map<String, Any?>) = onEvent(name, body)

  abstract fun definition(): ModuleDefinitionBuilder
}
