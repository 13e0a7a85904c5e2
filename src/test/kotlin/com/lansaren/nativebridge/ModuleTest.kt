/*
 * Calls the module's functions by name through the Expo host, as the app's JavaScript does, and
 * checks the Android state each one changes. That state covers push config, notifications and
 * channels, started and stopped activities and services, window flags, picture-in-picture, key
 * dispatch and voice recording. onSdk fakes an older SDK level to reach the lower branches, and
 * idle runs work the module queued on the main thread.
 */
package com.lansaren.nativebridge

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import android.provider.Settings
import android.util.Rational
import android.view.KeyEvent
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.time.Duration

/** The microphone's part: recording writes bytes to the path that MediaRecorder was given. */
@Implements(android.media.MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
  /**
   * Recording makes no audio here, so start writes 1234 bytes to the output path; stopVoice then
   * reports that size for a file that exists on disk.
   */
  @Implementation override fun start() { super.start(); File(outputPath).writeBytes(ByteArray(1234)) }
}

/** Jobs 1-11: the module's functions, called by name through the Expo host stand-in. */
class ModuleTest : Harness() {
  @Test fun pushTokenIsNullWhileFirebaseIsNotSetUp() {
    // No FCM token has been stored and Firebase is not set up in this test, so the answer is null
    // rather than an error.
    assertNull(call("getPushToken"))
  }

  @Test fun configurePushNeedsServerUrlAndToken_clearPushDropsAllButTheFcmToken() {
    call("configurePush", mapOf("serverUrl" to "http://localhost"))
    assertNull(PushStore.config(app))
    call("configurePush", mapOf("serverUrl" to "http://localhost", "token" to "t", "vibrate" to false))
    val cfg = PushStore.config(app)!!
    // Fields left out take defaults: version "1.0.0", platform "android" and display name "You".
    // The vibrate value passed as false is kept.
    assertEquals(listOf("1.0.0", "android", "You", false), listOf(cfg.version, cfg.platform, cfg.meName, cfg.vibrate))

    PushStore.saveFcmToken(app, "fcm-1")
    Notifier.showFriendRequest(app, "u1", "Ana", null)
    // clearPush removes the config but keeps the FCM token. It also cancels every notification,
    // including the friend request above, and stops OngoingCallService even though none was
    // started.
    call("clearPush")
    assertNull(PushStore.config(app))
    assertEquals("fcm-1", PushStore.fcmToken(app))
    assertEquals(0, nm.allNotifications.size)
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test fun cancelsOneChatOrCallNotification() {
    Notifier.showChat(app, "c1", "Ana", false, listOf(PushStore.Line("u1", "Ana", null, "hi", 1)), true, true)
    Notifier.showIncomingCall(app, "call-1", "c1", "u1", "Ana", null, "", false, 30_000, false)
    call("cancelChatNotification", "c1")
    assertNull(posted(Notifier.chatId("c1")))
    // Cancelling the only chat card also takes down the messages summary.
    assertNull(posted(Notifier.MESSAGES_SUMMARY_ID))
    call("cancelCallNotification", "call-1")
    assertEquals(0, nm.allNotifications.size)
  }

  @Test fun notificationPermissionGate() {
    assertEquals(true, call("notificationsEnabled"))
    nm.setNotificationsEnabled(false)
    assertEquals(false, call("notificationsEnabled"))
    assertEquals(true, call("openNotificationSettings"))
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
    assertEquals("com.lansaren.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
  }

  @Test fun fullScreenIntentGateAsksTheSystemFromApi34() {
    // At the default SDK 35 the module asks the system, which answers false here; at 33 it answers
    // true without asking. The settings page also depends on the SDK: a package: URI page from 34,
    // and the app's notification settings below that.
    assertEquals(false, call("canUseFullScreenIntent"))
    assertEquals(true, onSdk(33) { call("canUseFullScreenIntent") })
    call("openFullScreenIntentSettings")
    assertEquals("package:com.lansaren.app", shadowOf(app).nextStartedActivity.dataString)
    onSdk(33) { call("openFullScreenIntentSettings") }
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test fun showsOverLockScreenAndKeepsScreenOn() {
    call("showOverLockScreen", true)
    call("keepScreenOn", true)
    // The window changes run on the main thread, so idle executes them before the flags are read.
    // keepScreenOn false later clears the flag again.
    idle()
    assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    call("keepScreenOn", false)
    idle()
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test fun ongoingCallShowsThePassedTitleAndIds() {
    call("startOngoingCall", "call-7", "c42", "Ana", true)
    val service = org.robolectric.Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    val n = shadowOf(service).lastForegroundNotification
    // The title is the one passed and the text follows the video flag. The content intent opens
    // the conversation's deep link, and the hang-up intent carries the call id that ActionReceiver
    // reads.
    assertEquals("Ana", n.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("Video call in progress", n.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertEquals("lansaren://chat/c42", shadowOf(n.contentIntent).savedIntent.dataString)
    val hangUp = n.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!
    assertEquals("call-7", shadowOf(hangUp).savedIntent.getStringExtra("callId"))
    call("stopOngoingCall")
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test fun soundPicksSwitchChannels_anUnknownPickFallsBack() {
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // A custom pick replaces the default channel with one whose id is the base id, two underscores
    // and the sound name, and whose sound is that raw resource. Unknown names fall back: the
    // default channels return and every suffixed channel is removed.
    call("setSounds", "lansaren_msg_comet", "lansaren_ring_glass")
    var ids = manager.notificationChannels.map { it.id }
    assertTrue(ids.containsAll(listOf("lansaren_messages__lansaren_msg_comet", "lansaren_calls_ring__lansaren_ring_glass")))
    assertFalse(Notifier.CH_MESSAGES in ids || Notifier.CH_CALLS in ids)
    assertTrue(manager.getNotificationChannel(Notifier.messageChannel(app)).sound.toString().endsWith("/raw/lansaren_msg_comet"))

    call("setSounds", "chime", "bogus")
    ids = manager.notificationChannels.map { it.id }
    assertTrue(Notifier.CH_MESSAGES in ids && Notifier.CH_CALLS in ids)
    assertFalse(ids.any { "__" in it })
  }

  @Test fun pictureInPicture() {
    assertEquals(false, call("pipSupported"))
    assertEquals(false, call("enterPip"))
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    assertEquals(true, call("pipSupported"))

    // Ratios are clamped to 2.39:1 either way; sizes of zero fall back to 9:16.
    val ratios = listOf(3000 to 1000, 1000 to 3000, 0 to 5, 1920 to 1080).map { (w, h) ->
      call("setPipCall", true, w.toDouble(), h.toDouble()); idle()
      activity.pipParams!!.aspectRatio
    }
    // Traced: 3000×1000 is 3:1, above 2.39:1, so it becomes 239/100. 1000×3000 is its mirror,
    // 100/239. A zero width gives 9/16. 1920×1080, about 1.78:1, passes unchanged.
    assertEquals(listOf(Rational(239, 100), Rational(100, 239), Rational(9, 16), Rational(1920, 1080)), ratios)
    assertTrue(activity.pipParams!!.isAutoEnterEnabled)

    assertEquals(true, call("enterPip")); idle()
    assertEquals(true, call("isInPip"))
    activity.onPictureInPictureModeChanged(true, Configuration())
    assertEquals("pipChanged" to mapOf("inPip" to true), events.last())
  }

  @Test fun userLeavingEntersPipBeforeAndroid12Only() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    call("setPipCall", true, 9.0, 16.0); idle()
    // At SDK 35, leaving the app does not enter PiP here, because auto-enter was switched on by
    // setPipCall. At 30 the module enters PiP itself on userLeaving.
    activityController.userLeaving()
    assertEquals(false, call("isInPip"))
    onSdk(30) { activityController.userLeaving() }
    assertEquals(true, call("isInPip"))
  }

  /**
   * Dispatches one key-down with the given modifiers and repeat count; the result tells whether a
   * handler consumed it.
   */
  private fun key(code: Int, meta: Int = 0, repeat: Int = 0) =
    activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat, meta))

  @Test fun enabledKeyCommandsReachJavaScript() {
    module
    call("setKeyCommands", listOf("find", "prevNebula"))
    assertTrue(key(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON))
    assertEquals(listOf("keyCommand" to mapOf("id" to "find")), events)
    // Not enabled, and matching nothing (modifiers must match exactly): left to the activity.
    assertFalse(key(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON))
    assertFalse(key(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON))
    // A held key repeats only for nebula navigation; other repeats are swallowed.
    assertTrue(key(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON, repeat = 1))
    assertTrue(key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_ALT_ON, repeat = 1))
    // Only two events came through: the repeated Ctrl+F was consumed without one, and the held
    // Alt+Up repeated as prevNebula.
    assertEquals(listOf("find", "prevNebula"), events.map { it.second["id"] })
  }

  @Test @Config(shadows = [Microphone::class])
  fun voiceNoteIsRecordedAndCancelled() {
    assertEquals(0.0, call("voiceLevel"))
    call("startVoice")
    // Robolectric's clock moves only when told, so this sleep advances it by exactly 1500 ms,
    // which becomes durationMs.
    SystemClock.sleep(1500)
    assertEquals(0.0, call("voiceLevel"))
    @Suppress("UNCHECKED_CAST") val note = call("stopVoice") as Map<String, Any>
    assertEquals(listOf(1500.0, "audio/ogg", 1234.0), listOf(note["durationMs"], note["mime"], note["size"]))
    assertTrue(File(note["uri"].toString().removePrefix("file://")).exists())

    call("startVoice")
    // The new recording is the one cache-dir file that is not the finished note. cancelVoice
    // deletes it, and stopVoice then has nothing to return.
    val recording = app.cacheDir.listFiles()!!.single { it.path != note["uri"].toString().removePrefix("file://") }
    call("cancelVoice")
    assertFalse(recording.exists())
    assertNull(call("stopVoice"))

    // Below Android 10 the platform has neither an Opus nor a Vorbis encoder: AAC in MP4.
    onSdk(28) { call("startVoice") }
    assertEquals("audio/mp4", (call("stopVoice") as Map<*, *>)["mime"])
  }
}
