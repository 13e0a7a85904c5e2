package com.lansaren.nativebridge

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.lansaren.api.ApiServer
import expo.modules.host.ExpoHost
import expo.modules.host.HostActivity
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app's activity, keeping the picture-in-picture params that it was handed. */
class PipActivity : HostActivity() {
  var pipParams: PictureInPictureParams? = null
  override fun setPictureInPictureParams(params: PictureInPictureParams) { pipParams = params }
}

/** The module loaded as the app loads it: the Expo host stand-in, its activity and events. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
  @get:Rule val dir = TemporaryFolder()
  val app by lazy { RuntimeEnvironment.getApplication() }
  val nm by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }
  val activityController by lazy { Robolectric.buildActivity(PipActivity::class.java).setup() }
  val activity: PipActivity get() = activityController.get()
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val host by lazy { ExpoHost(app, activity, listOf(LansarenPackage())).apply { listener = { n, b -> events += n to b } } }
  val module by lazy { host.load(LansarenNativeModule()) }
  private val server = lazy { ApiServer("secret", dir.newFolder("avatars")) }
  val api by server

  fun call(function: String, vararg args: Any?) = module.call(function, *args)

  /** configurePush as the app's JavaScript calls it once signed in, against the API stand-in. */
  fun signIn() = call("configurePush", mapOf("serverUrl" to api.url, "token" to "secret", "meId" to "me", "meName" to "Me"))

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun posted(id: Int): Notification? = nm.getNotification(id)

  /** Sends [pi] as the system does, then waits for the receiver's background work. */
  fun send(pi: PendingIntent, fillIn: Intent? = null) {
    pi.send(app, 0, fillIn)
    idle()
    for (r in shadowOf(app).registeredReceivers) {
      shadowOf(r.broadcastReceiver).originalPendingResult?.let { shadowOf(it).future.get() }
    }
  }

  fun <T> onSdk(sdk: Int, block: () -> T): T {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    try { return block() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
  }

  @After fun closeApi() { if (server.isInitialized()) api.close() }
}
