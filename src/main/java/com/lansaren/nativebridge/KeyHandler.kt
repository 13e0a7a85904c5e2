package com.lansaren.nativebridge

import android.view.KeyEvent
import expo.modules.core.interfaces.ReactActivityHandler

/**
 * Registers hardware-key interception with Expo (ReactActivityHandler) so registered chat commands fire
 * from the keyboard.
 */
internal class KeyHandler : ReactActivityHandler {
  /**
   * Delegates so that the matching, enabled check and repeat rules live only in KeyCommands.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = KeyCommands.onKeyDown(keyCode, event)
}
