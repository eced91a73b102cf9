package org.pritavan.pritavan_call_kit

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native-side store-and-forward for action events. When no app engine hears an action, the
 * event is persisted instead, and the app takes the queue later.
 *
 * Entries expire, so an old action does not surface long after the call.
 */
object PendingActions {

    private const val PREFS = "pritavan_call_kit"
    private const val KEY = "pending_actions"
    /**
     * 60,000 ms for every action except "accepted", which uses ACCEPT_MAX_AGE_MS (150,000 ms).
     */
    private const val MAX_AGE_MS = 60_000L

    // Actions that are also dispatched to a headless engine when the app is not listening.
    private val SIGNAL_ONLY = setOf("declined", "timedOut", "ended")

    /**
     * Delivers one action: straight to the live engine when the plugin can, otherwise to disk
     * for the queue, and for the signalling actions additionally through the
     * [CallActionService] headless engine.
     */
    fun emit(context: Context, action: Map<String, Any?>) {
        val delivered = PritavanCallKitPlugin.deliver(action)
        Log.d(
            "PritavanCallKit",
            "Action ${action["type"]} id=${action["id"]} ${if (delivered) "delivered to the app" else "queued, no app engine"}",
        )
        // An action the live engine received is never written to disk.
        if (delivered) return
        persist(context, action)
        // "accepted" is not in this set: it only waits on disk for the app to take it.
        if (action["type"] in SIGNAL_ONLY) {
            val woke = CallActionService.dispatch(context, action)
            Log.d(
                "PritavanCallKit",
                if (woke) "Woke a headless engine for ${action["type"]} id=${action["id"]}"
                else "No headless engine available, ${action["id"]} waits on disk",
            )
        }
    }

    private fun persist(context: Context, action: Map<String, Any?>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString(KEY, "[]"))
        // The "at" stamp is what take measures the age against.
        queue.put(JSONObject(action).put("at", System.currentTimeMillis()))
        prefs.edit().putString(KEY, queue.toString()).apply()
    }

    /** Drops every queued action for the call id. */
    fun forget(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString(KEY, "[]"))
        val kept = JSONArray()
        for (i in 0 until queue.length()) {
            val obj = queue.getJSONObject(i)
            // Entries with no id read as "" and are kept unless id is "".
            if (obj.optString("id") != id) kept.put(obj)
        }
        prefs.edit().putString(KEY, kept.toString()).apply()
    }

    /** Removes and returns the queued actions that are still young enough to act on. */
    fun take(context: Context): List<Map<String, Any?>> {
        val prefs: SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val queue = JSONArray(prefs.getString(KEY, "[]"))
        val out = mutableListOf<Map<String, Any?>>()
        val now = System.currentTimeMillis()
        for (i in 0 until queue.length()) {
            val action = queue.getJSONObject(i)
            // E.g. an accept queued 90 s ago is still returned; a decline of the same age is
            // dropped.
            val ttl = if (action.optString("type") == "accepted") ACCEPT_MAX_AGE_MS else MAX_AGE_MS
            // An entry without "at" reads as 0 and is always dropped as stale.
            if (now - action.optLong("at") > ttl) {
                Log.d("PritavanCallKit", "Dropping stale action ${action.optString("type")} id=${action.optString("id")}")
                continue
            }
            out.add(
                mapOf(
                    "type" to action.optString("type"),
                    "id" to action.optString("id"),
                    "roomId" to action.optString("roomId"),
                    "isE2ee" to action.optBoolean("isE2ee"),
                ),
            )
        }
        // The whole queue is cleared, stale entries included, so each action is handed out at most
        // once.
        prefs.edit().remove(KEY).apply()
        return out
    }

    // A queued accept stays usable longer than the other actions.
    private const val ACCEPT_MAX_AGE_MS = 150_000L
}
