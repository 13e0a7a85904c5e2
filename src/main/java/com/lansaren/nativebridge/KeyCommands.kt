package com.lansaren.nativebridge

import android.view.KeyEvent

/**
 * Hardware-key commands. The JS thread mirrors the set of enabled command ids; here a key is matched
 * to its command, checked against that mirror, and — when enabled — emitted as keyCommand for the app
 * to execute. If the command is disabled the key is not consumed.
 */
object KeyCommands {
  /** Command ids currently enabled for hardware keys, mirrored from the JS thread. */
  @Volatile var enabled: Set<String> = emptySet()

  /**
   * Modifiers must match exactly, so Ctrl+Shift+F maps to nothing. Plain Up is editLast while
   * Alt+Up is prevNebula.
   */
  fun match(keyCode: Int, e: KeyEvent): String? {
    val ctrl = e.isCtrlPressed
    val alt = e.isAltPressed
    val shift = e.isShiftPressed
    val meta = e.isMetaPressed
    return when {
      ctrl && !alt && !meta && !shift -> when (keyCode) {
        KeyEvent.KEYCODE_SLASH -> "shortcuts"
        KeyEvent.KEYCODE_F -> "find"
        KeyEvent.KEYCODE_N -> "newMessage"
        KeyEvent.KEYCODE_K -> "quick"
        else -> null
      }
      alt && !ctrl && !meta && !shift -> when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> "prevNebula"
        KeyEvent.KEYCODE_DPAD_DOWN -> "nextNebula"
        else -> null
      }
      !ctrl && !alt && !meta && !shift -> when (keyCode) {
        KeyEvent.KEYCODE_ESCAPE -> "escape"
        KeyEvent.KEYCODE_DPAD_UP -> "editLast"
        else -> null
      }
      else -> null
    }
  }

  /** Call from the hosting Activity's onKeyDown. Returns true if the key was consumed. */
  fun onKeyDown(keyCode: Int, e: KeyEvent?): Boolean {
    if (e == null) return false
    val id = match(keyCode, e) ?: return false
    // Returning false leaves unmatched or disabled keys to the activity's normal handling.
    if (!enabled.contains(id)) return false
    // Held keys only repeat for nebula navigation; other repeats are swallowed.
    if (e.repeatCount > 0 && id != "prevNebula" && id != "nextNebula") return true
    // This is reached on the first press of any command, and on every repeat only for the nebula
    // ids.
    LansarenNativeModule.emitEvent("keyCommand", mapOf("id" to id))
    return true
  }
}
