/*
 * Stand-in for expo-modules-core's Package (the Expo runtime can't run off a device): what a module
 * hands the host activity. ExpoHost asks each package it is given for its activity handlers.
 */
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createReactActivityHandlers(activityContext: Context): List<ReactActivityHandler> = emptyList()
}
