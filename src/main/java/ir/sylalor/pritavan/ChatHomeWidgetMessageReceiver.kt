/*
 * Merges a broadcast chat message into the rooms list that the chat home widget keeps in shared
 * preferences, then asks ChatHomeWidgetProvider to redraw. The room named in the broadcast moves
 * to the front with new text, time and a raised unread count. The list is cut to
 * ChatHomeWidgetProvider.MAX_ROOMS entries.
 */
package ir.sylalor.pritavan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

class ChatHomeWidgetMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_BACKGROUND_MESSAGE) {
            updateFromBackgroundMessage(context, intent)
        }
    }

    private fun updateFromBackgroundMessage(context: Context, intent: Intent) {
        val roomId = intent.getStringExtra("roomId")?.takeIf(String::isNotEmpty) ?: return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A malformed stored string makes the JSONArray constructor throw, and entries that are
        // not objects are skipped. If several entries share the id, the last one becomes target
        // and the earlier ones are dropped.
        val rooms = JSONArray(prefs.getString(ROOMS, "[]"))
        var target: JSONObject? = null
        val others = mutableListOf<JSONObject>()
        for (index in 0 until rooms.length()) {
            val room = rooms.optJSONObject(index) ?: continue
            if (room.optString("id") == roomId) target = room else others.add(room)
        }
        // For a room that is not stored yet, the ptt keys are copied from the first stored room
        // instead.
        val existing = target ?: rooms.optJSONObject(0)
        val updated = JSONObject().apply {
            put("id", roomId)
            put("name", intent.getStringExtra("name")?.takeIf(String::isNotBlank)
                ?: target?.optString("name")?.takeIf(String::isNotBlank) ?: "Chat")
            put("message", intent.getStringExtra("message")?.takeIf(String::isNotBlank)
                ?: prefs.getString("newMessage", "New message"))
            // A new room starts at 1, and an existing one adds 1 up to 100, so 99 becomes 100 and
            // stays there.
            put("unread", minOf(100, (target?.optInt("unread", 0) ?: 0) + 1))
            put("time", intent.getLongExtra("time", System.currentTimeMillis()))
            listOf("pttRoomId", "pttCurrentUserId", "pttContactId", "pttAutomation").forEach { key ->
                if (existing?.has(key) == true) put(key, existing.opt(key))
            }
        }
        val merged = JSONArray().put(updated)
        // The other rooms keep their previous order after the updated one.
        others.take(ChatHomeWidgetProvider.MAX_ROOMS - 1).forEach { merged.put(it) }
        prefs.edit().putString(ROOMS, merged.toString()).apply()
        ChatHomeWidgetProvider.refresh(context)
    }

    companion object {
        const val ACTION_BACKGROUND_MESSAGE = "ir.sylalor.pritavan.CHAT_WIDGET_MESSAGE"
        private const val PREFS = "pritavan_chat_home_widget"
        private const val ROOMS = "rooms"
    }
}
