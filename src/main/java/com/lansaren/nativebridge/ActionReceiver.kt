package com.lansaren.nativebridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Receives every notification button and swipe that Notifier and OngoingCallService send. Calls to
 * the Lansaren API run off the main thread, and only with a stored config.
 */
class ActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val c = context.applicationContext
    val conversationId = intent.getStringExtra("conversationId") ?: ""
    val callId = intent.getStringExtra("callId") ?: ""
    val cfg = PushStore.config(c)
    when (intent.action) {
      "com.lansaren.action.REPLY" -> {
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(Notifier.KEY_REPLY)?.toString()
        if (text.isNullOrEmpty() || cfg == null) return
        background {
          val status = Http.send(cfg, "POST", "/conversations/$conversationId/messages",
            JSONObject().put("text", text).toString())
          // Once the API took it, the card shows the reply as the user's own line, quietly.
          if (status in 200..299) {
            val lines = PushStore.addLine(c, conversationId,
              PushStore.Line(cfg.meId, cfg.meName, cfg.meAvatar, text, System.currentTimeMillis()))
            val (title, isGroup) = PushStore.title(c, conversationId)
            Notifier.showChat(c, conversationId, title, isGroup, lines, alert = false, previews = true)
          }
        }
      }
      "com.lansaren.action.READ" -> background {
        if (cfg != null) Http.send(cfg, "POST", "/conversations/$conversationId/read", null)
        Notifier.cancelChat(c, conversationId)
      }
      "com.lansaren.action.DISMISSED" -> Notifier.chatDismissed(c, conversationId)
      "com.lansaren.action.DISMISSED_ALL" -> PushStore.resetAllUnread(c)
      "com.lansaren.action.DECLINE" -> {
        Notifier.cancelCall(c, callId)
        if (cfg != null) background { Http.send(cfg, "POST", "/calls/$callId/decline", null) }
      }
      "com.lansaren.action.HANG_UP" -> {
        LansarenNativeModule.emitEvent("hangUp", mapOf("callId" to callId))
        OngoingCallService.stop(c)
      }
    }
  }

  /** Keeps the broadcast alive until [work] is done on a background thread. */
  private fun background(work: () -> Unit) {
    val pending = goAsync()
    thread { try { work() } finally { pending.finish() } }
  }
}
