/*
 * Stand-in for expo-modules-core's Promise (the Expo runtime can't run off a device): what an
 * AsyncFunction settles for JavaScript. ExpoHost (expo.modules.host) hands one to each call.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
