package com.lansaren.nativebridge

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The native push path's entry: FCM hands it new tokens and data messages. Each message's `type`
 * picks the Notifier call, and its string values, keyed by that call's parameter names, feed it;
 * booleans come as "true"/"false", numbers as decimals. An unknown type is ignored.
 */
class PushService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    PushStore.saveFcmToken(this, token)
    LansarenNativeModule.emitToken(token)
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val d = message.data
    // Absent values read as "" (or null for avatars), false and the defaults given below.
    fun s(key: String) = d[key] ?: ""
    fun flag(key: String) = d[key] == "true"
    when (d["type"]) {
      "message" -> {
        val conversationId = s("conversationId")
        val isGroup = flag("isGroup")
        PushStore.saveTitle(this, conversationId, s("title"), isGroup)
        // The user's own messages, sent from another device, neither count nor alert.
        val mine = s("senderId") == PushStore.config(this)?.meId
        if (!mine) PushStore.addUnread(this, conversationId)
        val at = d["at"]?.toLongOrNull() ?: System.currentTimeMillis()
        val lines = PushStore.addLine(this, conversationId,
          PushStore.Line(s("senderId"), s("senderName"), d["avatar"], s("text"), at))
        Notifier.showChat(this, conversationId, s("title"), isGroup, lines,
          alert = !mine, previews = d["previews"] != "false")
      }
      "friend_request" -> Notifier.showFriendRequest(this, s("userId"), s("name"), d["avatar"])
      "friend_alert" ->
        Notifier.showFriendAlert(this, s("userId"), s("name"), d["avatar"], s("text"), flag("online"))
      "call" -> {
        val video = flag("video")
        val silent = flag("silent")
        val timeoutMs = d["timeoutMs"]?.toLongOrNull() ?: 30_000L
        Notifier.showIncomingCall(this, s("callId"), s("conversationId"), s("callerId"), s("callerName"),
          d["callerAvatar"], s("chatTitle"), video, timeoutMs, silent)
        LansarenNativeModule.emitEvent("callRing", mapOf(
          "callId" to s("callId"), "conversationId" to s("conversationId"), "callerId" to s("callerId"),
          "callerName" to s("callerName"), "callerAvatar" to s("callerAvatar"), "chatTitle" to s("chatTitle"),
          "video" to video, "timeoutMs" to timeoutMs.toDouble(), "silent" to silent,
        ))
      }
      "call_missed" -> Notifier.showMissedCall(this, s("callId"), s("conversationId"), s("title"), s("text"),
        s("callerId"), s("callerName"), d["callerAvatar"])
    }
  }
}
