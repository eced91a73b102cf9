package org.pritavan.pritavan_call_kit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Handles the plugin's own call actions (a notification button, or a decision on the
 * full-screen incoming-call screen) without launching the app.
 */
class PritavanCallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a call id is ignored; a missing type is treated as "ended".
        val callId = intent.getStringExtra("id") ?: return
        val type = intent.getStringExtra("type") ?: "ended"
        val payload = hashMapOf<String, Any?>(
            "type" to type,
            "id" to callId,
            "roomId" to (intent.getStringExtra("roomId") ?: ""),
            "isE2ee" to intent.getBooleanExtra("isE2ee", false),
        )
        // Stop the fallback timeout: the action below is the outcome.
        CallTimeoutScheduler.cancel(context, callId)
        // Hand the action to the app, or queue it when no app engine is listening.
        PendingActions.emit(context, payload)
        // Dismiss the notification and the full-screen incoming-call screen if it is up.
        NotificationManagerCompat.from(context).cancel(callId.hashCode())
        // Removing the entry here also stops the screen's own onDestroy from touching it again.
        PritavanIncomingCallActivity.dismiss(callId)
        // A timeout is a missed call; an explicit decline/end is not.
        if (type == "timedOut") {
            // An empty fallback name is fine: MissedCalls.show prefers the name stored when the
            // call arrived.
            MissedCalls.show(context, callId, intent.getStringExtra("callerName") ?: "")
        } else {
            MissedCalls.forget(context, callId)
        }
    }
}
