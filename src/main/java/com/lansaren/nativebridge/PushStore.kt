/*
 * Persists the native push path's state in the private "lansaren_push" preferences file, with
 * chosen sounds kept in a separate "lansaren_sounds" file. Per-conversation data lives under
 * prefixed keys such as "lines:" or "unread:" followed by the conversation id, so bulk operations
 * can find it by prefix. Every write uses apply(), so later reads in the same process see the new
 * value at once while the disk write happens in the background. The line buffer is stored as a
 * JSON array string with short field keys, and it is rebuilt and rewritten in full on each append.
 */
package com.lansaren.nativebridge

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small state persisted for the native push path: the FCM token, the wire
 * config, per-conversation notification lines, unread counters and titles,
 * and the chosen sounds.
 */
object PushStore {
    private const val FILE = "lansaren_push"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // MARK: Wire config

    data class Config(
        val serverUrl: String,
        val token: String,
        val version: String,
        val platform: String,
        val meId: String,
        val meName: String,
        val meAvatar: String?,
        val vibrate: Boolean,
    )

    /**
     * Passing a null meAvatar to putString removes that key, so a later config() read returns null
     * for the avatar.
     */
    fun saveConfig(context: Context, c: Config) {
        prefs(context).edit()
            .putString("serverUrl", c.serverUrl)
            .putString("token", c.token)
            .putString("version", c.version)
            .putString("platform", c.platform)
            .putString("meId", c.meId)
            .putString("meName", c.meName)
            .putString("meAvatar", c.meAvatar)
            .putBoolean("vibrate", c.vibrate)
            .apply()
    }

    fun config(context: Context): Config? {
        val p = prefs(context)
        // A config only counts as present when both serverUrl and token are stored; every other
        // field falls back to a default, for example meName "You" and vibrate true.
        val serverUrl = p.getString("serverUrl", null) ?: return null
        val token = p.getString("token", null) ?: return null
        return Config(
            serverUrl = serverUrl,
            token = token,
            version = p.getString("version", "1.0.0") ?: "1.0.0",
            platform = p.getString("platform", "android") ?: "android",
            meId = p.getString("meId", "") ?: "",
            meName = p.getString("meName", "You") ?: "You",
            meAvatar = p.getString("meAvatar", null),
            vibrate = p.getBoolean("vibrate", true),
        )
    }

    /** Drop everything stored here except the FCM token. */
    fun clear(context: Context) {
        // The FCM token is read before the file is wiped and then written back, because clear()
        // would otherwise erase it too; the sound choices live in another file and are untouched.
        val fcm = prefs(context).getString("fcmToken", null)
        prefs(context).edit().clear().apply()
        if (fcm != null) prefs(context).edit().putString("fcmToken", fcm).apply()
    }

    // MARK: FCM token

    fun saveFcmToken(context: Context, token: String) {
        prefs(context).edit().putString("fcmToken", token).apply()
    }

    fun fcmToken(context: Context): String? = prefs(context).getString("fcmToken", null)

    // MARK: Per-conversation lines (rolling buffer of the latest messages)

    data class Line(
        val senderId: String,
        val senderName: String,
        val avatar: String?,
        val text: String,
        val at: Long,
    )

    /** Append one line and keep the newest 8. */
    fun addLine(context: Context, conversationId: String, line: Line): List<Line> {
        // Read-modify-write of the whole buffer: with 8 stored lines, appending makes 9, the loop
        // drops index 0 (the oldest), and 8 are written back and returned.
        val lines = lines(context, conversationId).toMutableList()
        lines.add(line)
        while (lines.size > 8) lines.removeAt(0)
        val arr = JSONArray()
        for (l in lines) {
            arr.put(
                JSONObject()
                    .put("s", l.senderId)
                    .put("n", l.senderName)
                    .put("a", l.avatar ?: "")
                    .put("t", l.text)
                    .put("at", l.at)
            )
        }
        prefs(context).edit().putString(LINES + conversationId, arr.toString()).apply()
        return lines
    }

    fun lines(context: Context, conversationId: String): List<Line> {
        // A conversation with no stored buffer yields an empty list without parsing.
        val raw = prefs(context).getString(LINES + conversationId, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Missing fields fall back to the optString and optLong defaults instead of
                // throwing.
                Line(
                    senderId = o.optString("s"),
                    senderName = o.optString("n"),
                    avatar = o.optString("a").ifEmpty { null },
                    text = o.optString("t"),
                    at = o.optLong("at"),
                )
            }
        } catch (e: Exception) {
            // Unparseable stored JSON is treated as an empty buffer, so the next addLine
            // overwrites it with a fresh array.
            emptyList()
        }
    }

    /**
     * Clears the line buffer and the unread counter together, but the cached title and group flag
     * stay.
     */
    fun clearLines(context: Context, conversationId: String) {
        prefs(context).edit()
            .remove(LINES + conversationId)
            .remove(UNREAD + conversationId)
            .apply()
    }

    // MARK: Per-conversation unread counter

    fun unread(context: Context, conversationId: String): Int =
        prefs(context).getInt(UNREAD + conversationId, 0)

    fun addUnread(context: Context, conversationId: String): Int {
        // With no stored counter unread() returns 0, so the first call stores and returns 1.
        val n = unread(context, conversationId) + 1
        prefs(context).edit().putInt(UNREAD + conversationId, n).apply()
        return n
    }

    fun resetUnread(context: Context, conversationId: String) {
        prefs(context).edit().remove(UNREAD + conversationId).apply()
    }

    /** Drop every stored unread counter at once. */
    fun resetAllUnread(context: Context) {
        val p = prefs(context)
        val e = p.edit()
        // All matching removals go into a single editor and are applied once, rather than one
        // write per key.
        for (key in p.all.keys) if (key.startsWith(UNREAD)) e.remove(key)
        e.apply()
    }

    /** Drop every stored per-conversation line buffer and unread counter at once. */
    fun clearAllLines(context: Context) {
        val p = prefs(context)
        val e = p.edit()
        for (key in p.all.keys) {
            // Line buffers and unread counters are removed, while title: and group: keys remain.
            if (key.startsWith(LINES) || key.startsWith(UNREAD)) e.remove(key)
        }
        e.apply()
    }

    /** Cache the title of [conversationId] and whether it is a group. */
    fun saveTitle(context: Context, conversationId: String, title: String, isGroup: Boolean) {
        prefs(context).edit()
            .putString(TITLE + conversationId, title)
            .putBoolean(GROUP + conversationId, isGroup)
            .apply()
    }

    /**
     * A conversation whose title was never saved reads as an empty title and not a group.
     */
    fun title(context: Context, conversationId: String): Pair<String, Boolean> =
        Pair(
            prefs(context).getString(TITLE + conversationId, "") ?: "",
            prefs(context).getBoolean(GROUP + conversationId, false),
        )

    // MARK: Sounds

    private fun soundPrefs(context: Context) =
        context.getSharedPreferences("lansaren_sounds", Context.MODE_PRIVATE)

    /** The stored message notification sound, "lansaren_message" by default. */
    fun messageSound(context: Context): String =
        soundPrefs(context).getString("message", "lansaren_message") ?: "lansaren_message"

    /** The stored incoming-call ringtone, "lansaren_ringtone" by default. */
    fun ringtone(context: Context): String =
        soundPrefs(context).getString("ringtone", "lansaren_ringtone") ?: "lansaren_ringtone"

    /**
     * Both sounds are written in one editor, so they are saved together.
     */
    fun saveSounds(context: Context, message: String, ringtone: String) {
        soundPrefs(context).edit()
            .putString("message", message)
            .putString("ringtone", ringtone)
            .apply()
    }

    /**
     * Conversation ids are appended directly after these prefixes to form the per-conversation
     * keys used above.
     */
    private const val LINES = "lines:"
    private const val UNREAD = "unread:"
    private const val TITLE = "title:"
    private const val GROUP = "group:"
}
