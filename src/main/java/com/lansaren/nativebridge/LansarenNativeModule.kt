/*
 * Exposes a native module named LansarenNative to the JS side through Expo's module DSL. It covers
 * push tokens and config, notification and full-screen-intent permission checks, lock-screen and
 * keep-awake window flags, an ongoing-call service, picture-in-picture, key commands and voice
 * recording. Most functions read the React context on each call and hand its application context
 * to helper objects. OnCreate stores this instance in a companion weak reference so other native
 * code can emit events, and OnDestroy clears it. Window changes run on the current activity's UI
 * thread, and calls that need an activity return early or false when none is attached.
 */
package com.lansaren.nativebridge

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

class LansarenNativeModule : Module() {
  /**
   * requireNotNull throws IllegalArgumentException when the React context is gone, so any function
   * that uses this getter fails in that state.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "No React context" }

  /**
   * Created lazily by recorder() on the first startVoice and reused afterwards; the other voice
   * functions read this field directly, so before any start they do nothing or return defaults.
   */
  private var voice: VoiceRecorder? = null
  private fun recorder(): VoiceRecorder =
    voice ?: VoiceRecorder(context.applicationContext).also { voice = it }

  // Sends native events to JS from anywhere in the app; events are dropped
  // silently when no module instance is alive.
  companion object {
    /**
     * The reference is weak so the companion does not keep a destroyed module alive; only the most
     * recently created instance receives events.
     */
    private var instance: WeakReference<LansarenNativeModule>? = null

    fun emitEvent(name: String, body: Map<String, Any>) {
      // Any exception from sendEvent is swallowed, so callers never see delivery failures.
      try { instance?.get()?.sendEvent(name, body) } catch (_: Exception) {}
    }

    fun emitToken(token: String) {
      emitEvent("pushToken", mapOf("token" to token))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("LansarenNative")

    Events("pushToken", "callRing", "hangUp", "pipChanged", "keyCommand")

    OnCreate {
      instance = WeakReference(this@LansarenNativeModule)
      // Channel setup errors are ignored so that module creation still succeeds.
      try { Notifier.ensureChannels(context.applicationContext) } catch (_: Exception) {}
    }

    AsyncFunction("getPushToken") { promise: Promise ->
      val ctx = context.applicationContext
      // FirebaseMessaging.getInstance() throws when no Firebase app is initialised, so JS receives
      // null instead of a rejection.
      if (FirebaseApp.getApps(ctx).isEmpty()) {
        promise.resolve(null)
        return@AsyncFunction
      }
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { token -> promise.resolve(token) }
        .addOnFailureListener { promise.reject("NO_TOKEN", it.message, it) }
    }

    // Each `as?` yields null on a missing key or a wrong type. For example, a map with only
    // serverUrl and token saves version "1.0.0", platform "android", meId "", meName "You",
    // meAvatar null and vibrate true.
    Function("configurePush") { cfg: Map<String, Any?> ->
      val ctx = context.applicationContext
      // Nothing is saved unless both serverUrl and token are present.
      PushStore.saveConfig(
        ctx,
        PushStore.Config(
          serverUrl = cfg["serverUrl"] as? String ?: return@Function,
          token = cfg["token"] as? String ?: return@Function,
          version = cfg["version"] as? String ?: "1.0.0",
          platform = cfg["platform"] as? String ?: "android",
          meId = cfg["meId"] as? String ?: "",
          meName = cfg["meName"] as? String ?: "You",
          meAvatar = cfg["meAvatar"] as? String,
          vibrate = cfg["vibrate"] as? Boolean ?: true,
        )
      )
    }

    // Stored config is cleared first, then shown notifications are cancelled, then the
    // ongoing-call service is stopped.
    Function("clearPush") {
      val ctx = context.applicationContext
      PushStore.clear(ctx)
      Notifier.cancelAll(ctx)
      OngoingCallService.stop(ctx)
    }

    Function("cancelChatNotification") { chatId: String ->
      Notifier.cancelChat(context.applicationContext, chatId)
    }

    Function("cancelCallNotification") { callId: String ->
      Notifier.cancelCall(context.applicationContext, callId)
    }

    // ---- Permission gate ------------------------------------------------
    Function("notificationsEnabled") {
      NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    Function("openNotificationSettings") {
      val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      openSettings(i)
    }

    // ---- Full-screen intent (calls ring over a locked screen) -----------
    Function("canUseFullScreenIntent") {
      // canUseFullScreenIntent exists only from API 34; older versions report true without asking.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .canUseFullScreenIntent()
      } else true
    }

    Function("openFullScreenIntentSettings") {
      // From API 34 the per-app full-screen-intent page is opened with a package: URI; older
      // versions fall back to the app's notification settings. Either branch returns openSettings'
      // result to JS.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        openSettings(
          Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:" + context.packageName)
          )
        )
      } else {
        openSettings(
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
      }
    }

    // ---- Live-call keep-awake / lock-screen presence -------------------
    Function("showOverLockScreen") { on: Boolean ->
      val act = appContext.currentActivity ?: return@Function
      act.runOnUiThread {
        // From API 27 only show-when-locked and turn-screen-on change here. Keep-screen-on is then
        // left to keepScreenOn, whereas the legacy flag set below also toggles it and dismisses
        // the keyguard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          act.setShowWhenLocked(on)
          act.setTurnScreenOn(on)
        } else {
          @Suppress("DEPRECATION")
          val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
          if (on) act.window.addFlags(flags) else act.window.clearFlags(flags)
        }
      }
    }

    // Keeps the current activity's screen on while enabled.
    Function("keepScreenOn") { on: Boolean ->
      val act = appContext.currentActivity ?: return@Function
      act.runOnUiThread {
        if (on) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    }

    Function("startOngoingCall") { callId: String, conversationId: String, title: String, video: Boolean ->
      OngoingCallService.start(context.applicationContext, callId, conversationId, title, video)
    }

    Function("stopOngoingCall") {
      OngoingCallService.stop(context.applicationContext)
    }

    Function("setSounds") { msg: String, ring: String ->
      Notifier.setSounds(context.applicationContext, msg, ring)
    }

    // ---- Picture-in-picture ----------------------------------------------
    Function("pipSupported") {
      // Without a current activity, picture-in-picture is reported as unsupported.
      val act = appContext.currentActivity ?: return@Function false
      Pip.supported(act)
    }

    Function("setPipCall") { active: Boolean, w: Int, h: Int ->
      appContext.currentActivity?.let { Pip.set(it, active, w, h) }
    }

    Function("enterPip") {
      val act = appContext.currentActivity ?: return@Function false
      if (!Pip.supported(act)) return@Function false
      // The result is true once entry is posted to the UI thread, before Pip.enter has run, so it
      // does not confirm that the activity entered picture-in-picture.
      act.runOnUiThread { Pip.enter(act) }
      true
    }

    Function("isInPip") {
      // The activity may be null here, and Pip.isIn receives it as is.
      Pip.isIn(appContext.currentActivity)
    }

    // Called when the user navigates away from the activity, letting Pip react with the current
    // activity.
    OnUserLeavesActivity {
      appContext.currentActivity?.let { Pip.onUserLeave(it) }
    }

    // ---- Key commands -------------------------------------------------
    Function("setKeyCommands") { keys: List<String> ->
      KeyCommands.enabled = keys.toSet()
    }

    // ---- Voice-message recording (native recorder) ----------------------
    AsyncFunction("startVoice") { recorder().start() }
    // Returns 0.0 when no recorder has been created yet.
    Function("voiceLevel") { voice?.level() ?: 0.0 }
    AsyncFunction("stopVoice") { voice?.stop() }
    Function("cancelVoice") { voice?.cancel() }

    OnDestroy {
      voice?.cancel()
      // The identity check keeps a newer module instance registered if it replaced this one before
      // this destroy ran.
      if (instance?.get() === this@LansarenNativeModule) instance = null
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the intent may start from a non-activity context. Any
   * exception, such as no activity handling the intent, yields false.
   */
  private fun openSettings(intent: Intent): Boolean = try {
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
  } catch (_: Exception) { false }
}
