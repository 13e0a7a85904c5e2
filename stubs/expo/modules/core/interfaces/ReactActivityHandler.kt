/*
 * Stand-in for expo-modules-core's ReactActivityHandler (the Expo runtime can't run off a device):
 * a hook that the host activity passes its key presses to.
 */
package expo.modules.core.interfaces

import android.view.KeyEvent

interface ReactActivityHandler {
  /** Returns true when the key was consumed. */
  fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = false
}
