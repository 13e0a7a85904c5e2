/*
 * Keeps a call alive in the foreground while it is in progress. Callers use start, which packs the
 * call id, conversation id, title and video flag into an intent and starts the service as a
 * foreground service. onStartCommand rebuilds a CallStyle notification from those extras, promotes
 * the service with it, and picks foreground types from the API level and granted permissions.
 * Tapping the notification opens the chat deep link; the hang-up action broadcasts to
 * ActionReceiver. stop ends the service, and so does removing the app's task.
 */
package com.lansaren.nativebridge

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Keeps an in-progress call alive: a foreground service typed phoneCall, plus microphone/camera when
 * granted, shown via the NotificationCompat.CallStyle ongoing-call UI (chronometer, hang-up action).
 * Hang-up is delivered as a broadcast to ActionReceiver.
 */
class OngoingCallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Notifier.ensureChannels(this)
    // Each extra has a fallback, so a null intent still yields a notification, with an empty call
    // id and chat id.
    val callId = intent?.getStringExtra(EXTRA_CALL) ?: ""
    val chatId = intent?.getStringExtra(EXTRA_CHAT) ?: ""
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Lansaren call"
    val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) ?: false

    // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
    // extras, so hang-up always carries the call id from the latest start.
    val hangUp = PendingIntent.getBroadcast(this, Notifier.ONGOING_ID,
      Intent(this, ActionReceiver::class.java).apply {
        action = "com.lansaren.action.HANG_UP"
        putExtra(EXTRA_CALL, callId)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val caller = Person.Builder().setName(title).setImportant(true).build()

    val notification = NotificationCompat.Builder(this, Notifier.CH_ONGOING)
      .setSmallIcon(R.drawable.lansaren_notification)
      .setColor(Notifier.ACCENT)
      .setContentTitle(title)
      .setContentText(if (video) "Video call in progress" else "Call in progress")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .setUsesChronometer(true)
      .setContentIntent(Notifier.openLink(this, "lansaren://chat/$chatId", Notifier.ONGOING_ID))
      .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangUp).setIsVideo(video))
      .build()

    // Before Q this stays 0. From Q it is phoneCall. From R, microphone is added when RECORD_AUDIO
    // is granted, and camera only for video with CAMERA granted. For example, a video call on R
    // with only the microphone granted gives phoneCall or microphone. Gating on grants matters
    // because declaring a type without its permission can make startForeground throw.
    var types = 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        if (granted(Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (video && granted(Manifest.permission.CAMERA)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
      }
    }
    // If promotion fails, the service stops itself rather than keep running without its
    // notification.
    try {
      ServiceCompat.startForeground(this, Notifier.ONGOING_ID, notification, types)
    } catch (e: Exception) {
      stopSelf()
    }
    // The system will not recreate the service after killing it, so a dead call is not revived
    // with a null intent.
    return START_NOT_STICKY
  }

  private fun granted(perm: String) =
    ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

  override fun onTaskRemoved(rootIntent: Intent?) { stopSelf() }

  companion object {
    const val EXTRA_CALL = "callId"
    const val EXTRA_CHAT = "conversationId"
    const val EXTRA_TITLE = "title"
    const val EXTRA_VIDEO = "video"

    /**
     * startForegroundService obliges the service to call startForeground soon after;
     * onStartCommand does so on every start.
     */
    fun start(context: Context, callId: String, conversationId: String, title: String, video: Boolean) {
      val i = Intent(context, OngoingCallService::class.java)
        .putExtra(EXTRA_CALL, callId).putExtra(EXTRA_CHAT, conversationId)
        .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_VIDEO, video)
      ContextCompat.startForegroundService(context, i)
    }
    fun stop(context: Context) { context.stopService(Intent(context, OngoingCallService::class.java)) }
  }
}
