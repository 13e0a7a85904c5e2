package com.lansaren.nativebridge

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityHandler

/**
 * Hands Expo this module's activity handlers, so hardware keys pressed in the app's activity reach
 * [KeyHandler].
 */
class LansarenPackage : Package {
  override fun createReactActivityHandlers(activityContext: Context): List<ReactActivityHandler> =
    listOf(KeyHandler())
}
