/*
 * Schedules one wake-up alarm per call id that broadcasts a "timedOut" action to
 * PritavanCallActionReceiver after the call's timeout. Scheduled ids are recorded in shared
 * preferences so cancelAll can reach them later. schedule and timeoutIntent build the same request
 * code from the id and the same receiver component, so cancel finds the scheduled PendingIntent;
 * extras play no part in that match.
 */
package org.pritavan.pritavan_call_kit

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

object CallTimeoutScheduler {
    private const val PREFS = "pritavan_call_kit"
    private const val ACTIVE_IDS = "active_timeout_ids"
    private const val TIMEOUT_ID_MASK = 0x54494D45

    fun schedule(context: Context, data: Map<String, Any?>) {
        // Each cast throws when id, timeoutMs, roomId or callerName is missing or of another type,
        // so nothing is scheduled or remembered.
        val id = data["id"] as String
        val timeoutMillis = (data["timeoutMs"] as Number).toLong()
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Measured on the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP. Example:
        // timeoutMs 30000 fires 30 s later, counting deep sleep.
        val triggerAt = SystemClock.elapsedRealtime() + timeoutMillis
        val intent = Intent(context, PritavanCallActionReceiver::class.java).apply {
            putExtra("type", "timedOut")
            putExtra("id", id)
            putExtra("roomId", data["roomId"] as String)
            putExtra("callerName", data["callerName"] as String)
            putExtra("isE2ee", data["isE2ee"] == true)
        }
        // The same id always yields the same request code, so scheduling it again matches the same
        // PendingIntent, and AlarmManager replaces the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            id.hashCode() xor TIMEOUT_ID_MASK,
            intent,
            PritavanCallKitPlugin.immutableUpdate(),
        )
        // canScheduleExactAlarms exists only from Android S; older versions go straight to the
        // exact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            // Fall back to an inexact alarm when exact alarms are not allowed.
            manager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent,
            )
        } else {
            manager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent,
            )
        }
        remember(context, id)
    }

    fun cancel(context: Context, id: String) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE returns null when no matching intent exists, so an unknown id is only
        // forgotten.
        timeoutIntent(context, id)?.also {
            manager.cancel(it)
            // Cancelling the PendingIntent itself keeps a later FLAG_NO_CREATE lookup from finding
            // it.
            it.cancel()
        }
        forget(context, id)
    }

    fun cancelAll(context: Context) {
        // activeIds returns a copy, so cancel's forget inside the loop does not change the set
        // being iterated.
        activeIds(context).forEach { cancel(context, it) }
    }

    private fun timeoutIntent(context: Context, id: String): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            id.hashCode() xor TIMEOUT_ID_MASK,
            Intent(context, PritavanCallActionReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )

    internal fun activeIds(context: Context): Set<String> =
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(ACTIVE_IDS, emptySet())
            ?.toSet()
            .orEmpty()

    private fun remember(context: Context, id: String) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(ACTIVE_IDS, activeIds(context).plus(id))
            .apply()
    }

    private fun forget(context: Context, id: String) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(ACTIVE_IDS, activeIds(context).minus(id))
            .apply()
    }
}
