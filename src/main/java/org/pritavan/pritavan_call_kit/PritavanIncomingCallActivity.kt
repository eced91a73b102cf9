package org.pritavan.pritavan_call_kit

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat

/**
 * A full-screen incoming-call screen shown over the lock screen. Accept and decline are
 * resolved the same way the notification buttons resolve them; a ring that is not answered
 * in time ends as a timeout.
 */
class PritavanIncomingCallActivity : Activity() {

    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var callId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display on for as long as the ring is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // An intent carrying an auto action resolves the call without showing the screen.
        if (handleAutoAction(intent)) return

        // The screen is only meant for a locked device.
        if (!isDeviceLocked()) {
            // Finishing before registering leaves activeIds untouched; forget in onDestroy then
            // finds no entry of its own.
            finish()
            return
        }

        setContentView(R.layout.pritavan_incoming_call_activity)
        callId = intent.getStringExtra("id") ?: ""
        // Registration lets PritavanCallActionReceiver and dismissAll close this screen by call id.
        activeIds[callId] = this
        bind(intent)
    }

    /**
     * Whether the keyguard is up; a screen that is off or not interactive also counts.
     */
    private fun isDeviceLocked(): Boolean {
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        return keyguard.isKeyguardLocked || !power.isInteractive
    }

    // A new call while this screen is already up: rebind to the newest call.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // complete reads roomId, callerName and isE2ee from the current intent, so the new call's
        // extras must replace the old ones.
        setIntent(intent)
        // Must run before callId changes, since forget looks up the entry by the old id.
        forget()
        if (handleAutoAction(intent)) return
        callId = intent.getStringExtra("id") ?: ""
        activeIds[callId] = this
        bind(intent)
    }

    // Resolves the call at once when the intent names an auto action.
    private fun handleAutoAction(intent: Intent): Boolean {
        val action = intent.getStringExtra("autoAction") ?: return false
        val id = intent.getStringExtra("id") ?: return false
        callId = id
        // Only an accept brings the app forward; other auto actions resolve silently.
        complete(action, launchApp = action == "accepted")
        return true
    }

    private fun bind(intent: Intent) {
        // Drops the previous call's pending timeout, so it cannot end the newly bound call.
        timeoutHandler.removeCallbacksAndMessages(null)

        // A ring with no call id cannot be resolved, so the screen closes at once.
        val id = intent.getStringExtra("id") ?: run { finish(); return }
        callId = id
        val caller = intent.getStringExtra("callerName") ?: "Pritavan"
        findViewById<TextView>(R.id.pritavan_call_label).text =
            intent.getStringExtra("label") ?: "New call from"
        findViewById<TextView>(R.id.pritavan_call_caller).text = caller
        findViewById<TextView>(R.id.pritavan_call_avatar).text =
            caller.trim().firstOrNull()?.uppercase() ?: "?"
        findViewById<View>(R.id.pritavan_call_decline).setOnClickListener { complete("declined", false) }
        findViewById<View>(R.id.pritavan_call_answer).setOnClickListener { complete("accepted", true) }

        // Defaults to 30,000 ms when the intent carries no timeout.
        timeoutHandler.postDelayed({ complete("timedOut", false) }, intent.getLongExtra("timeoutMs", 30_000L))
    }

    private fun complete(type: String, launchApp: Boolean) {
        // A second tap before the screen closes finds it finishing: the call is already resolved.
        if (isFinishing) return
        // Cancelled first so the fallback cannot fire a second outcome for the same call.
        CallTimeoutScheduler.cancel(this, callId)
        // A timeout goes through the action receiver, which also records the missed call;
        // the other outcomes are emitted directly.
        val broadcast = Intent(this, PritavanCallActionReceiver::class.java).apply {
            putExtra("type", type)
            putExtra("id", callId)
            putExtra("roomId", intent.getStringExtra("roomId") ?: "")
            putExtra("callerName", intent.getStringExtra("callerName") ?: "Unknown caller")
            putExtra("isE2ee", intent.getBooleanExtra("isE2ee", false))
        }
        if (type == "timedOut") {
            // The receiver emits the action, cancels the notification, dismisses this entry and
            // posts the missed call.
            sendBroadcast(broadcast)
        } else {
            PendingActions.emit(
                this,
                hashMapOf<String, Any?>(
                    "type" to type,
                    "id" to callId,
                    "roomId" to (intent.getStringExtra("roomId") ?: ""),
                    "isE2ee" to intent.getBooleanExtra("isE2ee", false),
                ),
            )
            // Same notification id the receiver cancels: the call id's hash code.
            NotificationManagerCompat.from(this).cancel(callId.hashCode())
        }

        if (launchApp) {
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            if (launch != null) {
                // NEW_TASK is needed to start the app's task from here; SINGLE_TOP reuses a
                // running top activity.
                launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                launch.putExtra("pritavan_call_id", callId)
                startActivity(launch)
            }
        }

        // Remove the screen from recents too.
        finishAndRemoveTask()
    }

    // Back is ignored; only a call action resolves the ring.
    @Suppress("DEPRECATION")
    override fun onBackPressed() {}

    override fun onDestroy() {
        // A timeout posted after this point would resolve a call on a destroyed screen.
        timeoutHandler.removeCallbacksAndMessages(null)
        forget()
        super.onDestroy()
    }

    // Only if this is still the visible screen for its call; an activity already replaced by a
    // newer one must not un-register that newer entry when it finishes.
    private fun forget() {
        if (activeIds[callId] === this) activeIds.remove(callId)
    }

    companion object {
        private val activeIds = LinkedHashMap<String, PritavanIncomingCallActivity>()

        /**
         * Finishes the on-screen ring for a call, if one is up.
         */
        fun dismiss(id: String) {
            // Removed before finishing, so the later forget in onDestroy is a no-op.
            activeIds.remove(id)?.finishAndRemoveTask()
        }

        /**
         * Finishes every on-screen ring.
         */
        fun dismissAll() {
            // Iterates a copy, then clears the map in one step.
            activeIds.values.toList().forEach { it.finishAndRemoveTask() }
            activeIds.clear()
        }
    }
}
