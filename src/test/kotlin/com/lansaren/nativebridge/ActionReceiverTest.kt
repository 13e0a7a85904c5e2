/*
 * Fires each notification action as the system would: a test posts real notifications through
 * Notifier, takes the PendingIntent off the posted one (a button, its delete intent or a
 * call-style extra) and hands it to send, which also waits for the receiver's background thread.
 * Results are read from ApiServer's records, PushStore and the shadow NotificationManager. signIn
 * comes first wherever an API call is expected, because the receiver calls the API only with a
 * stored config.
 */
package com.lansaren.nativebridge

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import android.app.RemoteInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 17-21: the notification buttons and swipes, sent from the posted notifications' own intents. */
class ActionReceiverTest : Harness() {
  /**
   * Seeds the title, one unread and one line in the same order PushService uses, then posts the
   * card, so the card starts with the single line "hi".
   */
  private fun showChat(id: String) {
    PushStore.saveTitle(app, id, "Ana", false)
    PushStore.addUnread(app, id)
    val lines = PushStore.addLine(app, id, PushStore.Line("u1", "Ana", null, "hi", 1))
    Notifier.showChat(app, id, "Ana", false, lines, alert = true, previews = true)
  }

  private fun button(n: Notification, title: String) = n.actions.single { it.title == title }

  /** The Reply intent as the system fills it in with what the user typed. */
  private fun reply(text: String) {
    val action = button(posted(Notifier.chatId("c42"))!!, "Reply")
    val typed = Intent()
    // The typed text is keyed by Notifier.KEY_REPLY, which the receiver reads back; send passes
    // this intent as fill-in, and the system merges it into the Reply intent.
    RemoteInput.addResultsToIntent(action.remoteInputs, typed, Bundle().apply { putCharSequence(Notifier.KEY_REPLY, text) })
    send(action.actionIntent, typed)
  }

  @Test fun replyGoesToTheApiAndShowsOnTheCard() {
    signIn()
    showChat("c42")
    reply("On my way")
    assertEquals(listOf("On my way"), api.messages["c42"])
    val card = posted(Notifier.chatId("c42"))!!
    val last = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card)!!.messages.last()
    assertEquals("On my way", last.text)
    // The reply line has no Person, which is how the user's own lines are drawn; the flag shows
    // the card was re-posted without alerting.
    assertNull(last.person)
    assertTrue(card.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
  }

  @Test fun emptyReplyOrNoConfigSendsNothing() {
    signIn()
    showChat("c42")
    // The empty reply returns before any request. After clear there is no config, so the second
    // reply returns too, and the card keeps its one line.
    reply("")
    PushStore.clear(app)
    reply("hello?")
    assertTrue(api.messages.isEmpty())
    val card = posted(Notifier.chatId("c42"))!!
    assertEquals(listOf("hi"), NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card)!!.messages.map { it.text })
  }

  @Test fun markAsReadTellsTheApiAndRemovesTheCard() {
    signIn()
    showChat("c42")
    send(button(posted(Notifier.chatId("c42"))!!, "Mark as read").actionIntent)
    assertEquals(setOf("c42"), api.read)
    assertEquals(0, nm.allNotifications.size)
    assertEquals(emptyList<PushStore.Line>(), PushStore.lines(app, "c42"))
  }

  @Test fun swipingAwayResetsUnreadCounters() {
    showChat("c1")
    showChat("c2")
    send(posted(Notifier.chatId("c1"))!!.deleteIntent)
    assertEquals(listOf(0, 1), listOf(PushStore.unread(app, "c1"), PushStore.unread(app, "c2")))
    // The summary is re-posted from the one unread count left, so its title reads "1 new message".
    // Its own delete intent then resets every count.
    assertEquals("1 new message", posted(Notifier.MESSAGES_SUMMARY_ID)!!.extras.getString(Notification.EXTRA_TITLE))
    send(posted(Notifier.MESSAGES_SUMMARY_ID)!!.deleteIntent)
    assertEquals(0, PushStore.unread(app, "c2"))
  }

  @Test fun declineTellsTheApiAndRemovesTheRingingCard() {
    signIn()
    Notifier.showIncomingCall(app, "call-1", "c42", "u1", "Ana", null, "", false, 30_000, false)
    val n = posted(Notifier.callId("call-1"))!!
    send(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!)
    assertEquals(setOf("call-1"), api.declined)
    assertNull(posted(Notifier.callId("call-1")))
  }

  @Test fun hangUpTellsJavaScriptAndStopsTheService() {
    // Loads the module so the host listener exists before the receiver emits hangUp.
    module
    OngoingCallService.start(app, "call-7", "c42", "Ana", false)
    val service = Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    val n = shadowOf(service).lastForegroundNotification
    send(n.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!)
    assertEquals(listOf("hangUp" to mapOf("callId" to "call-7")), events)
    assertEquals(OngoingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}
