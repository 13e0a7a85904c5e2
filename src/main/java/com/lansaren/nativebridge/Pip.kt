/*
 * Controls picture-in-picture for one activity at a time. set records the enabled flag and a
 * clamped aspect ratio, then on the UI thread attaches the mode listener and pushes the
 * parameters. enter and onUserLeave build the same parameters from that shared state. The listener
 * forwards mode changes as pipChanged events.
 */
package com.lansaren.nativebridge

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import java.lang.ref.WeakReference

/**
 * Picture-in-picture: [set] stores whether PiP is enabled and a clamped aspect ratio and applies them
 * to the activity each time it is called; mode changes are emitted as pipChanged.
 */
object Pip {
  var enabled = false
    private set
  /**
   * The default is portrait 9:16; clamp also returns it for non-positive sizes.
   */
  private var aspect = Rational(9, 16)
  private var listening: WeakReference<Activity>? = null

  fun supported(activity: Activity) =
    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

  /**
   * The platform rejects PiP ratios outside 1:2.39 to 2.39:1. For example, 1920x1080 (1.78) is
   * kept as is, while 3000x1000 (3.0) becomes 239/100.
   */
  private fun clamp(w: Int, h: Int): Rational {
    if (w <= 0 || h <= 0) return Rational(9, 16)
    val r = w.toDouble() / h
    return when {
      r > 2.39 -> Rational(239, 100)
      r < 100.0 / 239 -> Rational(100, 239)
      else -> Rational(w, h)
    }
  }

  private fun params(): PictureInPictureParams {
    val b = PictureInPictureParams.Builder().setAspectRatio(aspect)
    // From S, auto-enter follows enabled, so the system enters PiP on leave; below S, onUserLeave
    // does this instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      b.setAutoEnterEnabled(enabled)
      b.setSeamlessResizeEnabled(true)
    }
    return b.build()
  }

  fun set(activity: Activity, on: Boolean, w: Int, h: Int) {
    enabled = on
    aspect = clamp(w, h)
    // State is stored even on unsupported devices, so enabled always reflects the last request.
    if (!supported(activity)) return
    activity.runOnUiThread {
      listen(activity)
      try {
        activity.setPictureInPictureParams(params())
      } catch (_: Exception) {
      }
    }
  }

  /** Backstop for Android < 12 (auto-enter is only set from 12 on): enter when the user leaves. */
  fun onUserLeave(activity: Activity) {
    if (!enabled || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || !supported(activity)) return
    enter(activity)
  }

  fun enter(activity: Activity): Boolean {
    if (!supported(activity)) return false
    return try { activity.enterPictureInPictureMode(params()) } catch (_: Exception) { false }
  }

  fun isIn(activity: Activity?) = activity?.isInPictureInPictureMode == true

  /**
   * Only one activity is observed. Switching activities moves the listener off the old one, and
   * the weak reference does not keep that activity alive.
   */
  private fun listen(activity: Activity) {
    if (listening?.get() === activity) return
    (listening?.get() as? OnPictureInPictureModeChangedProvider)
      ?.removeOnPictureInPictureModeChangedListener(listener)
    (activity as? OnPictureInPictureModeChangedProvider)
      ?.addOnPictureInPictureModeChangedListener(listener)
    listening = WeakReference(activity)
  }

  /**
   * A single listener instance is used so that removing it matches the earlier add.
   */
  private val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
    LansarenNativeModule.emitEvent("pipChanged", mapOf("inPip" to info.isInPictureInPictureMode))
  }
}
