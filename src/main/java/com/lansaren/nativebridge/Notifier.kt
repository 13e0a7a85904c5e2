/*
 * Posts every notification the app shows: it creates the channels, builds chat notifications in
 * MessagingStyle stacked under one InboxStyle summary, and builds friend-request, friend-alert,
 * incoming-call and missed-call notifications. Each show method first calls ensureChannels, so the
 * channel it posts to exists and matches the sound picks stored in PushStore. It then derives a
 * notification id from a conversation, call or user id and posts through notify. Chat
 * notifications carry their conversation id as an extra, and showMessagesSummary reads it back
 * from the active notifications to rebuild the summary after every post, cancel or dismissal.
 */
package com.lansaren.nativebridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.media.AudioAttributes

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat

import kotlin.math.abs

/**
 * Builds Lansaren's notifications natively: channels, chats with a group
 * summary, friend requests and alerts, and calls.
 */
object Notifier {

    // ---- Channels ------------------------------------------------------------
    // Android fixes a channel's sound and vibration when the channel is created,
    // so the user's sound pick selects the channel ID (lansaren_messages__<sound>,
    // lansaren_calls_ring__<sound>), and the vibrate opt-out adds __novibrate to
    // the message channel's; ensureChannels deletes the stale variants.
    const val CH_MESSAGES = "lansaren_messages"
    /**
     * Used both for friend requests and for friend alerts that are not online alerts, so those
     * share one channel setting.
     */
    const val CH_FRIENDS = "lansaren_friends"
    const val CH_ONLINE = "lansaren_online"
    const val CH_CALLS = "lansaren_calls_ring"
    /**
     * Picked instead of the ring channel when showIncomingCall is called with silent set.
     */
    const val CH_CALLS_SILENT = "lansaren_calls_silent"
    const val CH_MISSED = "lansaren_missed_calls"
    /**
     * Created by ensureChannels at low importance with sound and vibration off.
     */
    const val CH_ONGOING = "lansaren_ongoing_call"

    /** The message channel carrying the user's current sound pick and vibrate setting. */
    fun messageChannel(c: Context) =
        messageSoundName(c).let { if (it == "lansaren_message") CH_MESSAGES else "lansaren_messages__$it" } +
            if (PushStore.config(c)?.vibrate == false) "__novibrate" else ""
    /** The call channel carrying the user's current ringtone pick. */
    fun callChannel(c: Context) =
        ringtoneName(c).let { if (it == "lansaren_ringtone") CH_CALLS else "lansaren_calls_ring__$it" }

    /** Save sound picks and switch to the channels carrying them. */
    fun setSounds(c: Context, message: String, ringtone: String) {
        // The save must come first: ensureChannels reads the picks back from PushStore to decide
        // which channel IDs to keep and create.
        PushStore.saveSounds(c, message, ringtone)
        ensureChannels(c)
    }

    /** Accent color of the notifications. */
    const val ACCENT = 0xFFF47A1F.toInt()

    // Message group and fixed notification ids
    const val GROUP_MESSAGES = "com.lansaren.MESSAGES"
    /**
     * Also the request code of the summary's content intent, with the next integer used for its
     * delete intent.
     */
    const val MESSAGES_SUMMARY_ID = 3_000_003
    /**
     * Fixed id, so each new friend request replaces the previous one in the tray.
     */
    const val FRIENDS_ID = 3_000_001
    const val ONGOING_ID = 3_000_002

    /**
     * Key under which the typed reply text is placed in the RemoteInput results of the Reply
     * action.
     */
    const val KEY_REPLY = "lansaren_reply"

    /** Notification ids derived from conversation and call ids. */
    fun chatId(conversationId: String): Int = 1000 + abs(conversationId.hashCode() % 1_000_000)
    /**
     * The remainder is taken before abs, so the result stays in 0..999_999 and the id in
     * 2_000_000..2_999_999; showIncomingCall uses id+1 and id+2 as request codes, and
     * showMissedCall posts at id+3.
     */
    fun callId(callId: String): Int = 2_000_000 + abs(callId.hashCode() % 1_000_000)

    // ---- Channels ------------------------------------------------------------

    private fun raw(c: Context, name: String): android.net.Uri =
        android.net.Uri.parse("android.resource://${c.packageName}/raw/$name")

    /** The user's chosen sound if it exists in this build's res/raw, else the
     *  built-in default. */
    private fun rawOr(c: Context, chosen: String, def: String): String =
        if (c.resources.getIdentifier(chosen, "raw", c.packageName) != 0) chosen else def

    /**
     * getIdentifier returns 0 for a name with no raw resource, so an unknown pick such as "chime"
     * falls back to "lansaren_message", which messageChannel maps to the plain "lansaren_messages" ID.
     */
    private fun messageSoundName(c: Context): String =
        rawOr(c, PushStore.messageSound(c), "lansaren_message")

    /**
     * Same fallback for the ringtone: a missing pick yields "lansaren_ringtone" and so the plain
     * ring channel ID.
     */
    private fun ringtoneName(c: Context): String =
        rawOr(c, PushStore.ringtone(c), "lansaren_ringtone")

    /**
     * Safe to call before every post; it deletes stale sound variants, then creates the current
     * channels, where creating an ID that already exists leaves its user-set sound and importance
     * alone.
     */
    fun ensureChannels(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifAudio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val callAudio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()

        // Computed once before the loop so every deletion is compared against the same current
        // pick.
        val msgCh = messageChannel(c)
        val callCh = callChannel(c)
        // Drop stale sound variants (old selections + pre-sound-pick ids).
        for (ch in nm.notificationChannels) {
            val id = ch.id
            // Deletes every message variant except the current one, e.g. with the pick "chime"
            // both "lansaren_messages" and "lansaren_messages__bell" go, while
            // "lansaren_messages__chime" stays with its user settings.
            if ((id == CH_MESSAGES || id.startsWith("lansaren_messages__")) && id != msgCh)
                nm.deleteNotificationChannel(id)
            // Same rule for ring channels, so at most one message channel and one ring channel
            // remain after each call.
            if ((id == CH_CALLS || id.startsWith("lansaren_calls_ring__")) && id != callCh)
                nm.deleteNotificationChannel(id)
        }

        // The ID is the one messageChannel returns, so showChat and showMessagesSummary post to
        // exactly this channel.
        NotificationChannel(msgCh, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "New messages in your chats and groups"
            setSound(raw(c, messageSoundName(c)), notifAudio)
            enableVibration(PushStore.config(c)?.vibrate != false)
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_FRIENDS, "Friend requests", NotificationManager.IMPORTANCE_DEFAULT).apply {
            setSound(raw(c, "lansaren_message"), notifAudio)
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_ONLINE, "Friends coming online", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "When a friend you turned on alerts for comes online"
            setSound(raw(c, "lansaren_message"), notifAudio)
        }.also(nm::createNotificationChannel)

        NotificationChannel(callCh, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Rings when someone calls you"
            setSound(raw(c, ringtoneName(c)), callAudio)
            enableVibration(true)
            // Android reads the pattern as delay, on, off, on, off: start at once, 900 ms buzz,
            // 700 ms pause, repeated once.
            vibrationPattern = longArrayOf(0, 900, 700, 900, 700)
            // Public on the lock screen so caller details show without unlocking.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_CALLS_SILENT, "Incoming calls (Do not disturb)", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Calls while you're set to Do not disturb: shown without sound"
            // No sound and no vibration, yet still high importance, so the call can still show as
            // a heads-up row with its full-screen intent.
            setSound(null, null); enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
            .also(nm::createNotificationChannel)

        NotificationChannel(CH_ONGOING, "Call in progress", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null); enableVibration(false)
        }.also(nm::createNotificationChannel)
    }

    // ---- Intents -------------------------------------------------------------

    /** Immutable, update-current flags for the activity intents. */
    private fun flags(): Int =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * setPackage keeps the VIEW intent inside this app, and the activity flags reuse an open task
     * instead of stacking new copies.
     */
    fun openLink(c: Context, link: String, requestCode: Int): PendingIntent {
        val i = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).apply {
            setPackage(c.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // PendingIntent matching ignores extras but counts the request code, so callers pass the
        // notification id to keep one intent per notification.
        return PendingIntent.getActivity(c, requestCode, i, flags())
    }

    /**
     * Broadcasts go to ActionReceiver with the action name and string extras; because extras don't
     * make PendingIntents distinct, callers give each conversation and button its own request
     * code.
     */
    private fun action(c: Context, what: String, extras: Map<String, String>, requestCode: Int, mutable: Boolean = false): PendingIntent {
        val i = Intent(c, ActionReceiver::class.java).apply {
            action = what
            for ((k, v) in extras) putExtra(k, v)
        }
        // Mutable only when asked, as the Reply action needs it so the system can add the
        // RemoteInput text to the intent.
        val mut = if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(c, requestCode, i, mut or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // ---- Avatars ---------------------------------------------------------------

    fun round(src: android.graphics.Bitmap?): android.graphics.Bitmap? {
        // A null source yields null, so callers can pass a failed avatar fetch straight through
        // and fall back to initials.
        src ?: return null
        // Crops the centred square of the shorter side: a 200x100 bitmap gives size 100, left 50,
        // top 0.
        val size = minOf(src.width, src.height)
        val out = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Clears to fully transparent, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // SRC_IN keeps source pixels only where the circle was drawn, which clips the avatar
        // round.
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        val left = (src.width - size) / 2
        val top = (src.height - size) / 2
        canvas.drawBitmap(src, android.graphics.Rect(left, top, left + size, top + size),
            android.graphics.Rect(0, 0, size, size), paint)
        return out
    }

    /** Simple initials avatar fallback (circle with a colored background). */
    fun initialsBitmap(id: String, name: String): android.graphics.Bitmap {
        val palette = arrayOf(intArrayOf(0xFFFBDCC4.toInt(), 0xFF8A3005.toInt()),
            intArrayOf(0xFFD7E5F5.toInt(), 0xFF1E4E8C.toInt()),
            intArrayOf(0xFFDDEBD9.toInt(), 0xFF2F6B3A.toInt()),
            intArrayOf(0xFFEADCF5.toInt(), 0xFF5B3A8C.toInt()),
            intArrayOf(0xFFF5DCDC.toInt(), 0xFF8C2F2F.toInt()),
            intArrayOf(0xFFF3E7C5.toInt(), 0xFF6E5310.toInt()),
            intArrayOf(0xFFE2E8EC.toInt(), 0xFF3A4B57.toInt()))
        // 32-bit unsigned string hash, so the palette index is never negative.
        var hash = 0L
        // Masking keeps 32 unsigned bits; for id "ab" the hash is 97, then 97*31+98 = 3105, and
        // 3105 % 7 = 4 selects the fifth pair.
        for (ch in id) hash = (hash * 31 + ch.code) and 0xFFFFFFFFL
        // The first entry of each pair is the light circle fill, the second the dark text colour.
        val (bg, fg) = palette[(hash % palette.size).toInt()]

        val w = 128; val h = 128
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = bg
        canvas.drawCircle(w / 2f, h / 2f, w / 2f, paint)
        // Splitting a blank name gives a single empty piece, which the filter drops, leaving an
        // empty list.
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // First letter of the first word plus first letter of the last word: "alpha beta gamma"
        // gives "AG", one word gives one letter, no words give "?".
        val initials = ((parts.firstOrNull()?.take(1) ?: "?") +
            if (parts.size > 1) parts.last().take(1) else "").uppercase()
        paint.color = fg
        paint.textSize = 48f
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // to centre the glyphs vertically.
        val y = h / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(initials, w / 2f, y, paint)
        return bmp
    }

    /** Build a Person with a round avatar icon (from /avatars, else initials). */
    private fun personFor(c: Context, cfg: PushStore.Config?, id: String, name: String, avatar: String?): Person {
        // Without a stored config or avatar name, no fetch is tried.
        val bmp = if (cfg != null && !avatar.isNullOrEmpty())
            round(Http.bitmap(cfg, "/avatars/$id/$avatar")) else null
        // Uses the id as the Person key, so the same sender keeps one identity across messages.
        return Person.Builder()
            .setKey(id).setName(name)
            .setIcon(IconCompat.createWithBitmap(bmp ?: initialsBitmap(id, name)))
            .build()
    }

    // ---- Messages (Messaging Style, grouped per conversation) ------------------

    /** @param alert whether this message should make sound/vibrate. */
    fun showChat(c: Context, conversationId: String, title: String, isGroup: Boolean,
                 lines: List<PushStore.Line>, alert: Boolean, previews: Boolean) {
        // Makes sure the channel that messageChannel names exists before the builder posts to it.
        ensureChannels(c)
        val cfg = PushStore.config(c)
        // me = "You"; everyone else gets a Person with their avatar.
        val me = Person.Builder().setKey(cfg?.meId ?: "me").setName("You").build()
        // The style's user is this Person, so messages added with a null sender appear as sent by
        // the user.
        val style = NotificationCompat.MessagingStyle(me)
        if (isGroup) {
            style.conversationTitle = title
            style.isGroupConversation = true
        }

        // Caches one Person per sender, so each sender's avatar is fetched and drawn once per
        // call, not once per line.
        val people = HashMap<String, Person>()
        for (l in lines) {
            // Lines from the user's own id get no sender, and MessagingStyle shows them as the
            // user's own messages.
            val sender: Person? = if (l.senderId == cfg?.meId) null else
                people.getOrPut(l.senderId) { personFor(c, cfg, l.senderId, l.senderName, l.avatar) }
            style.addMessage(NotificationCompat.MessagingStyle.Message(l.text, l.at, sender))
        }

        // The same id is used for every post about this conversation, so each update replaces the
        // previous card.
        val nid = chatId(conversationId)
        // setOnlyAlertOnce(!alert) keeps updates quiet when alert is false, while the group alert
        // behaviour keeps the summary itself silent.
        val b = NotificationCompat.Builder(c, messageChannel(c))
            .setSmallIcon(R.drawable.lansaren_notification).setColor(ACCENT)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
            .setShortcutId(conversationId)
            .setContentIntent(openLink(c, "lansaren://chat/$conversationId", nid))
            // Without previews the notification stays off the lock screen.
            .setVisibility(if (previews) NotificationCompat.VISIBILITY_PRIVATE
                           else NotificationCompat.VISIBILITY_SECRET)

        // Inline reply only when previews are allowed.
        if (previews) {
            // RemoteInput.Builder takes KEY_REPLY as the result key; in groups the label names the
            // chat, e.g. "Message Team".
            val reply = RemoteInput.Builder(KEY_REPLY)
                .setLabel(if (isGroup) "Message $title" else "Reply").build()
            // Request code nid keeps each conversation's reply intent separate from the others.
            b.addAction(NotificationCompat.Action.Builder(
                IconCompat.createWithResource(c, R.drawable.lansaren_notification), "Reply",
                action(c, "com.lansaren.action.REPLY", mapOf("conversationId" to conversationId), nid, mutable = true))
                .addRemoteInput(reply).setAllowGeneratedReplies(true)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false).build())
        }
        // The +500_000 offset keeps this broadcast apart from the Reply intent, which has the same
        // target class and request code nid.
        b.addAction(NotificationCompat.Action.Builder(
            IconCompat.createWithResource(c, R.drawable.lansaren_notification), "Mark as read",
            action(c, "com.lansaren.action.READ", mapOf("conversationId" to conversationId), nid + 500_000))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false).build())

        // From Android 8 the channel that messageChannel picks carries the vibrate opt-out;
        // before it, the opt-out rides on the notification itself.
        if (cfg?.vibrate == false) b.setVibrate(longArrayOf(0))

        // With 3 unread the badge shows 3 and the card says "3 new messages"; with 1 only the
        // badge is set.
        val count = PushStore.unread(c, conversationId)
        if (count > 0) b.setNumber(count)          // count badge
        if (count > 1) b.setSubText("$count new messages") // count on the card
        b.setGroup(GROUP_MESSAGES)               // stack under the summary
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)

        // Dismissing the notification resets its unread count.
        b.addExtras(android.os.Bundle().apply { putString(EXTRA_CONVERSATION, conversationId) })
            .setDeleteIntent(action(c, "com.lansaren.action.DISMISSED", mapOf("conversationId" to conversationId), nid + 700_000))

        // The card is posted before the summary is rebuilt, and added puts this conversation first
        // in the summary even if the active list doesn't report it yet.
        notify(c, nid, b)
        showMessagesSummary(c, added = conversationId)
    }

    /**
     * Cancels the card, clears its stored lines, then rebuilds the summary without this
     * conversation, or removes the summary if none remain.
     */
    fun cancelChat(c: Context, conversationId: String) {
        NotificationManagerCompat.from(c).cancel(chatId(conversationId))
        PushStore.clearLines(c, conversationId)
        showMessagesSummary(c, removed = conversationId)
    }

    /** The user swiped a chat notification away (DISMISSED action): reset its
     *  unread count and refresh the summary. */
    fun chatDismissed(c: Context, conversationId: String) {
        // Passing removed drops this conversation from the summary even if the active list still
        // holds the dismissed card.
        PushStore.resetUnread(c, conversationId)
        showMessagesSummary(c, removed = conversationId)
    }

    fun isShowing(c: Context, conversationId: String): Boolean {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the query throws, the conversation is reported as showing.
        return try { nm.activeNotifications.any { it.id == chatId(conversationId) } }
               catch (_: Exception) { true }
    }

    // ---- Summary group: turns N chat notifications into ONE tray row -----------

    /** Extra carrying the conversation id on each chat notification, read back
     *  from the active notifications by shownChats. */
    private const val EXTRA_CONVERSATION = "lansaren.conversationId"

    /** Conversation ids of the chat notifications still showing, newest first. */
    private fun shownChats(c: Context): List<String> {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return try {
            // The summary itself is excluded, and cards without the conversation extra are dropped
            // by mapNotNull; a failed query yields an empty list.
            nm.activeNotifications
                .filter { it.notification.group == GROUP_MESSAGES && it.id != MESSAGES_SUMMARY_ID }
                .sortedByDescending { it.postTime }      // newest first
                .mapNotNull { it.notification.extras?.getString(EXTRA_CONVERSATION) }
                .distinct()
        } catch (_: Exception) { emptyList() }
    }

    /** Refresh (or tear down when empty) the summary tray row. */
    fun showMessagesSummary(c: Context, added: String? = null, removed: String? = null) {
        // Order: the added id first, then active cards newest first, duplicates removed, then the
        // removed id filtered out.
        val chats = ((listOfNotNull(added) + shownChats(c)).distinct())
            .filter { it != removed }
        val nm = NotificationManagerCompat.from(c)
        // With no chats left the summary is cancelled rather than posted empty.
        if (chats.isEmpty()) { nm.cancel(MESSAGES_SUMMARY_ID); return }

        val style = NotificationCompat.InboxStyle()
        var totalUnread = 0
        // Only six lines are shown; chats A(3), B(1) and C(0) give "A · 3 new messages", "B · 1
        // new message" and "C".
        for (id in chats.take(6)) {
            val (title, _) = PushStore.title(c, id)
            val n = PushStore.unread(c, id)
            totalUnread += n
            // An empty stored title shows as "Lansaren".
            val name = title.ifEmpty { "Lansaren" }
            val badge = when {
                n > 1 -> " · $n new messages"
                n == 1 -> " · 1 new message"
                else -> ""
            }
            style.addLine("$name$badge")
        }
        // Chats beyond the sixth add to the total though they get no line, so the headline counts
        // every chat.
        for (id in chats.drop(6)) totalUnread += PushStore.unread(c, id)
        // For the A, B, C example the total is 4, the headline "4 new messages", and the summary
        // text "3 chats".
        val headline = when {
            totalUnread > 1 -> "$totalUnread new messages"
            totalUnread == 1 -> "1 new message"
            else -> "New messages"
        }
        style.setBigContentTitle(headline)
        style.setSummaryText(if (chats.size == 1) "1 chat" else "${chats.size} chats")

        // Posted to the current message channel, but silent and only-alert-once, so rebuilding it
        // after each message never sounds twice.
        val b = NotificationCompat.Builder(c, messageChannel(c))
            .setSmallIcon(R.drawable.lansaren_notification).setColor(ACCENT)
            .setContentTitle(headline)
            .setContentText(chats.joinToString(", ") { PushStore.title(c, it).first.ifEmpty { "Lansaren" } })
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP_MESSAGES).setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setOnlyAlertOnce(true).setSilent(true)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(openLink(c, "lansaren://chats", MESSAGES_SUMMARY_ID))
            .setDeleteIntent(action(c, "com.lansaren.action.DISMISSED_ALL", emptyMap(), MESSAGES_SUMMARY_ID + 1))

        // Reuses the fixed summary id, so there is never more than one summary row.
        notify(c, MESSAGES_SUMMARY_ID, b)
    }

    // ---- Friend requests (simple) ------------------------------------------------

    fun showFriendRequest(c: Context, userId: String, name: String, avatar: String?) {
        ensureChannels(c)
        val cfg = PushStore.config(c)
        // Same avatar path as personFor: a round fetched avatar, else the initials drawn from the
        // id and name.
        val bmp = if (cfg != null && !avatar.isNullOrEmpty())
            round(Http.bitmap(cfg, "/avatars/$userId/$avatar")) else null
        val b = NotificationCompat.Builder(c, CH_FRIENDS)
            .setSmallIcon(R.drawable.lansaren_notification).setColor(ACCENT)
            .setLargeIcon(bmp ?: initialsBitmap(userId, name))
            .setContentTitle(name).setContentText("sent you a friend request")
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setContentIntent(openLink(c, "lansaren://friends", FRIENDS_ID))
        notify(c, FRIENDS_ID, b)
    }

    // ---- Friend alerts (friends with alerts turned on) ---------------------------
    // Every alert opens that friend's profile.

    fun showFriendAlert(c: Context, userId: String, name: String, avatar: String?,
                        text: String, online: Boolean) {
        // The alert channel depends on online: online alerts go to their own channel, all other
        // alerts to the friend-request channel.
        ensureChannels(c)
        val cfg = PushStore.config(c)
        val bmp = if (cfg != null && !avatar.isNullOrEmpty())
            round(Http.bitmap(cfg, "/avatars/$userId/$avatar")) else null
        // 4_000_000 band (above call/chat/friend-request), per-friend slot so a
        // newer alert replaces the older one rather than stacking.
        val nid = 4_000_000 + (userId.hashCode() and 0xFFFFF) +
            (if (online) 0 else 1_048_576)
        // For example, if userId hashes to 0x12345 the online alert gets id 4_074_565 and any
        // other alert 5_123_141, so a newer alert of each kind replaces the older one.
        val b = NotificationCompat.Builder(c, if (online) CH_ONLINE else CH_FRIENDS)
            .setSmallIcon(R.drawable.lansaren_notification).setColor(ACCENT)
            .setLargeIcon(bmp ?: initialsBitmap(userId, name))
            .setContentTitle(name).setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setAutoCancel(true)
        // Online alerts expire after 30 minutes.
        if (online) b.setTimeoutAfter(30 * 60 * 1000L)
        // An empty userId has no profile to open, so the friends list opens instead.
        b.setContentIntent(openLink(
                c, if (userId.isNotEmpty()) "lansaren://profile/$userId" else "lansaren://friends", nid))
        notify(c, nid, b)
    }

    // ---- Incoming call (full-screen intent) ---------------------------------

    fun showIncomingCall(c: Context, callId: String, conversationId: String, callerId: String,
                         callerName: String, callerAvatar: String?, chatTitle: String,
                         video: Boolean, timeoutMs: Long, silent: Boolean) {
        ensureChannels(c)
        val cfg = PushStore.config(c)
        // Derived the same way in cancelCall and showMissedCall, so those calls find this
        // notification.
        val nid = callId(callId)
        val caller = personFor(c, cfg, callerId, callerName, callerAvatar)

        val baseLink = "lansaren://incoming/$callId?chat=$conversationId&video=${if (video) 1 else 0}"
        val full = openLink(c, baseLink, nid)
        // Request codes nid, nid+1 and nid+2 keep the full-screen, answer and decline intents from
        // replacing one another.
        val answer = openLink(c, "$baseLink&answer=1", nid + 1)
        val decline = action(c, "com.lansaren.action.DECLINE",
            mapOf("callId" to callId, "conversationId" to conversationId), nid + 2)

        val kind = if (video) "video call" else "voice call"
        // A non-empty chat title marks a group call, e.g. "Group voice call · Team".
        val sub = if (chatTitle.isNotEmpty()) "Group $kind · $chatTitle" else "Incoming $kind"

        // Ongoing with auto-cancel off, so the row stays until cancelCall runs or the timeout
        // passes.
        val b = NotificationCompat.Builder(c, if (silent) CH_CALLS_SILENT else callChannel(c))
            .setSmallIcon(R.drawable.lansaren_notification).setColor(ACCENT)
            .setContentTitle(callerName).setContentText(sub)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .setTimeoutAfter(timeoutMs.coerceAtLeast(1_000L))
            // CallStyle gives the answer/decline call UI.
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer).setIsVideo(video))
        // Built here instead of in notify because the insistent flag can only be set on the built
        // Notification.
        val notification = b.build()
        // Ringing calls repeat their sound until answered or dismissed.
        if (!silent) {
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }

        // Posted directly so the changed flags are kept; a SecurityException is swallowed just as
        // in notify.
        try { NotificationManagerCompat.from(c).notify(nid, notification) } catch (_: SecurityException) {}
    }

    fun cancelCall(c: Context, callId: String) {
        NotificationManagerCompat.from(c).cancel(callId(callId))
    }

    // ---- Missed call --------------------------------------------------------

    fun showMissedCall(c: Context, callId: String, conversationId: String, title: String,
                       text: String, callerId: String, callerName: String, callerAvatar: String?) {
        ensureChannels(c)
        // The missed call posts at a different id (callId + 3), so the ringing card must be
        // cancelled on its own.
        cancelCall(c, callId)  // make sure the ringing one is gone
        val cfg = PushStore.config(c)
        val bmp = if (cfg != null && !callerAvatar.isNullOrEmpty())
            round(Http.bitmap(cfg, "/avatars/$callerId/$callerAvatar")) else null
        val nid = callId(callId) + 3
        val b = NotificationCompat.Builder(c, CH_MISSED)
            .setSmallIcon(R.drawable.lansaren_notification).setColor(ACCENT)
            .setLargeIcon(bmp ?: initialsBitmap(callerId, callerName))
            .setContentTitle(title).setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(openLink(c, "lansaren://chat/$conversationId", nid))
        // Tapping opens the chat the call belonged to.
        notify(c, nid, b)
    }

    // ---- Plumbing ------------------------------------------------------------

    private fun notify(c: Context, id: Int, b: NotificationCompat.Builder) {
        // Any SecurityException from posting is swallowed, so callers never see a failure and the
        // notification is just not shown.
        try { NotificationManagerCompat.from(c).notify(id, b.build()) }
        catch (_: SecurityException) {}
    }

    fun cancelAll(c: Context) {
        // Removes every notification of the app, calls and summary included, then clears the
        // stored chat lines.
        NotificationManagerCompat.from(c).cancelAll()
        PushStore.clearAllLines(c)
    }
}
