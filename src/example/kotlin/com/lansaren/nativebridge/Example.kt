package com.lansaren.nativebridge

import android.app.Notification
import android.app.NotificationManager
import android.view.KeyEvent
import com.google.firebase.messaging.RemoteMessage
import com.lansaren.api.ApiServer
import expo.modules.host.ExpoHost
import expo.modules.host.HostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/**
 * The example (not a test): with Robolectric as the Android host, it does the host's part only. It
 * loads the module through the Expo host stand-in as the app does, calls a few functions as the
 * app's JavaScript would, hands the push service one chat message as FCM would, and prints what
 * came back. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication()
    val api = ApiServer("demo-token", Files.createTempDirectory("avatars").toFile())
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val host = ExpoHost(app, activity, listOf(LansarenPackage()))
    host.listener = { name, body -> println("event   $name $body") }
    val native = host.load(LansarenNativeModule())

    fun js(function: String, vararg args: Any?) =
      println("call    ${native.name}.$function(${args.joinToString()}) -> ${native.call(function, *args)}")

    js("getPushToken")
    js("configurePush", mapOf("serverUrl" to api.url, "token" to "demo-token", "meId" to "me", "meName" to "Me"))
    js("notificationsEnabled")
    js("setSounds", "lansaren_msg_comet", "lansaren_ring_glass")
    js("setKeyCommands", listOf("find"))
    println("key     Ctrl+F consumed: " +
      activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, KeyEvent.META_CTRL_ON)))
    js("startOngoingCall", "call-7", "c42", "Ana", true)
    // Android's part: the service that the module asked for is started.
    Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(
      RemoteMessage.Builder("lansaren@fcm.googleapis.com").setData(mapOf("type" to "message",
        "conversationId" to "c42", "title" to "Ana", "senderId" to "u1", "senderName" to "Ana", "text" to "Hi!")).build())

    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    for (n in nm.allNotifications) {
      println("posted  [${n.channelId}] ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
    api.close()
  }
}
