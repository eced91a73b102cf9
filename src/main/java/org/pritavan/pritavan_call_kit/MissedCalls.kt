/*
 * Keeps one JSON entry per call id in a private SharedPreferences file and turns it into a single
 * missed-call notification. An incoming call goes through remember, an explicit outcome goes
 * through forget, and a timeout goes through show. Calling remember first supplies the caller name
 * and titles. Without it, show falls back to the given name and "Missed call". Entries older than
 * a day are dropped, but only when remember runs.
 */
package org.pritavan.pritavan_call_kit

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/**
 * Remembers a real incoming call so a later timeout can tell whether it was missed, and shows
 * the "Missed call from X" notification then. Stored as one JSON blob per call id in
 * SharedPreferences.
 */
object MissedCalls {

    private const val PREFS = "pritavan_call_kit"
    private const val KEY_PREFIX = "call_"
    private const val MAX_AGE_MS = 24L * 60 * 60 * 1000

    /**
     * Separate ID space for missed-call notifications so they do not collide with the
     * incoming-call notification for the same call id.
     */
    private const val MISSED_ID_MASK = 0x4D495353 // "MISS"

    fun remember(context: Context, id: String, callerName: String, title: String, fromTitle: String) {
        prune(context)
        val entry = JSONObject()
            .put("callerName", callerName)
            .put("missedTitle", title)
            .put("missedFrom", fromTitle)
            .put("at", System.currentTimeMillis())
        // A second remember for the same id overwrites the entry, so its time is reset and any
        // shown flag is cleared.
        prefs(context).edit().putString(KEY_PREFIX + id, entry.toString()).apply()
    }

    fun forget(context: Context, id: String) {
        prefs(context).edit().remove(KEY_PREFIX + id).apply()
    }

    /** Posts the missed-call notification for a call that timed out. Idempotent. */
    fun show(context: Context, id: String, fallbackName: String) {
        // This is null when remember never ran, or when the entry was forgotten or pruned.
        val entry = prefs(context).getString(KEY_PREFIX + id, null)?.let(::JSONObject)
        // A repeated timeout must not post the notification again.
        if (entry?.optBoolean("shown") == true) return
        val caller = entry?.optString("callerName")?.takeIf { it.isNotEmpty() } ?: fallbackName
        val title = entry?.optString("missedTitle")?.takeIf { it.isNotEmpty() } ?: "Missed call"
        val from = entry?.optString("missedFrom")?.takeIf { it.isNotEmpty() }

        // Marking shown before posting makes a later show for the same id return early. A missing
        // entry gets a fresh "at", so prune can still expire it.
        prefs(context).edit().putString(
            KEY_PREFIX + id,
            (entry ?: JSONObject().put("at", System.currentTimeMillis()))
                .put("callerName", caller).put("missedTitle", title).put("shown", true)
                .toString(),
        ).apply()

        // With from "Missed call from" and caller X, the title is "Missed call from X" and there
        // is no content text. Without from, the title stands alone and X becomes the text.
        val notificationTitle = if (from != null && caller.isNotEmpty()) "$from $caller" else title
        // With no launch intent, tap is null and the notification has no tap action.
        val tap = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // The notification id below uses this same derived value, so a repeat for one call
            // replaces rather than stacks.
            val requestCode = id.hashCode() xor MISSED_ID_MASK
            PendingIntent.getActivity(
                context,
                requestCode,
                it.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("pritavan_missed_call_id", id)
                },
                PritavanCallKitPlugin.immutableUpdate(),
            )
        }

        val notification = NotificationCompat.Builder(context, "pritavan_missed_calls")
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(notificationTitle)
            .setContentText(caller.takeIf { from == null && it.isNotEmpty() })
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        NotificationManagerCompat.from(context).notify(id.hashCode() xor MISSED_ID_MASK, notification)
    }

    private fun prune(context: Context) {
        val now = System.currentTimeMillis()
        val editor = prefs(context).edit()
        var changed = false
        for ((key, value) in prefs(context).all) {
            // Other keys in the same preferences file are left alone.
            if (!key.startsWith(KEY_PREFIX) || value !is String) continue
            // An unparseable entry or one missing "at" reads as 0, so it is always removed.
            val at = runCatching { JSONObject(value).optLong("at") }.getOrDefault(0L)
            if (now - at > MAX_AGE_MS) {
                editor.remove(key); changed = true
            }
        }
        if (changed) editor.apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
