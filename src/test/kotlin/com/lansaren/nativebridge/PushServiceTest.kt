/*
 * Drives PushService as FCM would: a Robolectric-built service receives onNewToken calls and
 * data-only RemoteMessages whose values are all strings. Each test then reads what the message
 * type produced: the stored token or lines in PushStore, posted notifications and their channels,
 * or events sent to JavaScript. Tests that need the avatar download or the user's own id sign in
 * first.
 */
package com.lansaren.nativebridge

import android.app.Notification
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Jobs 12-16: the push service, started as FCM starts it. */
class PushServiceTest : Harness() {
  /**
   * Created once per test on first use, so every push within a test reaches the same instance.
   */
  private val service by lazy { Robolectric.buildService(PushService::class.java).create().get() }

  /**
   * Data-only message in which every value is a string, as FCM delivers them.
   */
  private fun push(vararg data: Pair<String, String>) =
    service.onMessageReceived(RemoteMessage.Builder("lansaren@fcm.googleapis.com").setData(mapOf(*data)).build())

  private fun chat(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!

  @Test fun newTokenIsStoredAndSentToJavaScript() {
    module
    service.onNewToken("fcm-2")
    assertEquals("fcm-2", PushStore.fcmToken(app))
    assertEquals(listOf("pushToken" to mapOf("token" to "fcm-2")), events)
  }

  @Test fun chatMessageIsCountedLinedAndSummed() {
    signIn()
    File(dir.root, "avatars/u1").mkdirs()
    // ApiServer serves this file at /avatars/u1/a.png, so the first message's avatar "a.png" for
    // sender u1 comes back as a 64-pixel image.
    ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", File(dir.root, "avatars/u1/a.png"))
    push("type" to "message", "conversationId" to "c42", "title" to "Team", "isGroup" to "true",
      "senderId" to "u1", "senderName" to "Ana", "avatar" to "a.png", "text" to "hi", "at" to "1000")
    push("type" to "message", "conversationId" to "c42", "title" to "Team", "isGroup" to "true",
      "senderId" to "u2", "senderName" to "Bo Lin", "text" to "yo", "at" to "2000")

    val card = posted(Notifier.chatId("c42"))!!
    assertEquals(Notifier.CH_MESSAGES, card.channelId)
    val style = chat(card)
    assertEquals("Team", style.conversationTitle)
    assertEquals(listOf("hi", "yo"), style.messages.map { it.text })
    // A fetched avatar keeps its size; without one the initials are drawn at 128.
    assertEquals(listOf(64, 128), style.messages.map { it.person!!.icon!!.loadDrawable(app)!!.intrinsicWidth })
    assertEquals(2, PushStore.unread(app, "c42"))
    // Two messages from others give an unread count of 2, and the summary's title and its single
    // line (conversation title plus count) are built from that count.
    assertEquals("2 new messages", posted(Notifier.MESSAGES_SUMMARY_ID)!!.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("Team · 2 new messages"),
      posted(Notifier.MESSAGES_SUMMARY_ID)!!.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() })

    // The user's own message, from another device: a line, but no count and no alert.
    push("type" to "message", "conversationId" to "c42", "senderId" to "me", "text" to "me too")
    // The message counts as the user's own because signIn stored meId "me", which equals this
    // senderId.
    assertEquals(2, PushStore.unread(app, "c42"))
    assertTrue(posted(Notifier.chatId("c42"))!!.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
    assertNull(chat(posted(Notifier.chatId("c42"))!!).messages.last().person)
  }

  @Test fun vibrateOptOutPostsToAChannelThatDoesNotVibrate() {
    // vibrate false leads to a channel that does not vibrate, so the channel is looked up through
    // the posted card's own channel id.
    call("configurePush", mapOf("serverUrl" to "http://localhost", "token" to "t", "vibrate" to false))
    push("type" to "message", "conversationId" to "c1", "senderId" to "u1", "text" to "hi")
    val manager = app.getSystemService(android.app.NotificationManager::class.java)!!
    assertFalse(manager.getNotificationChannel(posted(Notifier.chatId("c1"))!!.channelId).shouldVibrate())
  }

  @Test fun linesKeepTheNewestEight() {
    // With no config, none of the nine messages counts as the user's own, so unread reaches 9
    // while the stored lines keep only the newest eight, m2 to m9.
    for (i in 1..9) push("type" to "message", "conversationId" to "c1", "senderId" to "u1", "text" to "m$i")
    assertEquals((2..9).map { "m$it" }, PushStore.lines(app, "c1").map { it.text })
    assertEquals(9, PushStore.unread(app, "c1"))
  }

  @Test fun friendRequest() {
    push("type" to "friend_request", "userId" to "u1", "name" to "Ana")
    val n = posted(Notifier.FRIENDS_ID)!!
    assertEquals(Notifier.CH_FRIENDS, n.channelId)
    assertEquals("sent you a friend request", n.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test fun friendAlertsOnlineOnTheirOwnChannelAndExpiring() {
    // The online alert goes to CH_ONLINE and expires after 30 minutes, 1,800,000 ms. The second
    // alert has online absent, so it reads false and stays on CH_FRIENDS with no timeout.
    push("type" to "friend_alert", "userId" to "u1", "name" to "Ana", "text" to "is online", "online" to "true")
    push("type" to "friend_alert", "userId" to "u1", "name" to "Ana", "text" to "posted a story")
    val (online, other) = nm.allNotifications.partition { it.channelId == Notifier.CH_ONLINE }
    assertEquals(30 * 60 * 1000L, online.single().timeoutAfter)
    assertEquals(Notifier.CH_FRIENDS, other.single().channelId)
    assertEquals(0L, other.single().timeoutAfter)
  }

  @Test fun incomingCallRingsFullScreen_missedCallReplacesIt() {
    module
    push("type" to "call", "callId" to "call-1", "conversationId" to "c42", "callerId" to "u1",
      "callerName" to "Ana", "video" to "true", "timeoutMs" to "45000")
    val ring = posted(Notifier.callId("call-1"))!!
    assertEquals(Notifier.CH_CALLS, ring.channelId)
    assertNotNull(ring.fullScreenIntent)
    assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0)
    assertEquals("Incoming video call", ring.extras.getString(Notification.EXTRA_TEXT))
    val (name, body) = events.single()
    assertEquals("callRing", name)
    // timeoutMs arrives as the decimal string "45000" and reaches JavaScript as the Double
    // 45000.0; silent is absent, so it reads false.
    assertEquals(listOf("call-1", "c42", true, 45000.0, false), listOf(body["callId"], body["conversationId"], body["video"], body["timeoutMs"], body["silent"]))

    // A silent call rings on CH_CALLS_SILENT without the insistent flag. Absent fields read empty,
    // and timeoutMs defaults to 30000.
    push("type" to "call", "callId" to "call-2", "callerName" to "Bo", "silent" to "true")
    val silent = posted(Notifier.callId("call-2"))!!
    assertEquals(Notifier.CH_CALLS_SILENT, silent.channelId)
    assertFalse(silent.flags and Notification.FLAG_INSISTENT != 0)

    push("type" to "call_missed", "callId" to "call-1", "conversationId" to "c42", "title" to "Missed call",
      "text" to "Ana called", "callerId" to "u1", "callerName" to "Ana")
    // The missed call for call-1 removes its ringing card and posts under a separate id on
    // CH_MISSED.
    assertNull(posted(Notifier.callId("call-1")))
    assertEquals(Notifier.CH_MISSED, posted(Notifier.callId("call-1") + 3)!!.channelId)
  }

  @Test fun unknownTypePostsNothing() {
    // An unknown type matches no branch, so nothing is posted.
    push("type" to "poke", "userId" to "u1")
    assertEquals(0, nm.allNotifications.size)
  }
}
