package org.pritavan.pritavan_call_kit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The call kit's Dart side: shows incoming calls, ends them, hands queued actions over and
 * stores the headless action handler. The plugin attached to the live app engine is where
 * [deliver] sends actions.
 */
class PritavanCallKitPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        createNotificationChannels(context)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        live = this
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        // A newer engine's plugin stays the live one.
        if (live === this) live = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showIncomingCall" -> {
                showIncomingCall(call.arguments<Map<String, Any?>>() ?: emptyMap())
                result.success(null)
            }
            "endAllCalls" -> {
                // The rings up are the calls whose timeout is still scheduled.
                CallTimeoutScheduler.activeIds(context)
                    .forEach { NotificationManagerCompat.from(context).cancel(it.hashCode()) }
                CallTimeoutScheduler.cancelAll(context)
                PritavanIncomingCallActivity.dismissAll()
                result.success(null)
            }
            "takePendingActions" -> result.success(PendingActions.take(context))
            "registerActionHandler" -> {
                CallActionService.registerCallback(context, call.argument<Number>("handle")?.toLong() ?: 0L)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Remembers the call for a missed-call notice, starts its ring timeout and posts the ring. */
    private fun showIncomingCall(data: Map<String, Any?>) {
        val id = data["id"] as String
        val callerName = data["callerName"] as? String ?: ""
        MissedCalls.remember(
            context, id, callerName,
            data["missedTitle"] as? String ?: "", data["missedFrom"] as? String ?: "",
        )
        CallTimeoutScheduler.schedule(context, data)

        val screen = Intent(context, PritavanIncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            setData(Uri.fromParts("pritavan-call", id, null))
            putExtra("id", id)
            putExtra("callerName", callerName)
            putExtra("roomId", data["roomId"] as? String ?: "")
            putExtra("isE2ee", data["isE2ee"] == true)
            putExtra("label", data["label"] as? String)
            (data["timeoutMs"] as? Number)?.let { putExtra("timeoutMs", it.toLong()) }
        }
        val answer = Intent(screen).putExtra("autoAction", "accepted")
        val decline = Intent(context, PritavanCallActionReceiver::class.java)
            .putExtras(screen)
            .putExtra("type", "declined")
        // The id as data keeps each call's intents apart from every other call's; the screen and
        // the Answer action start the same activity, so their request codes differ.
        val code = id.hashCode()
        val notification = NotificationCompat.Builder(context, INCOMING_CHANNEL)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(callerName)
            .setContentText(data["label"] as? String)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(PendingIntent.getActivity(context, code, screen, immutableUpdate()), true)
            .addAction(0, "Decline", PendingIntent.getBroadcast(context, code, decline, immutableUpdate()))
            .addAction(0, "Answer", PendingIntent.getActivity(context, code + 1, answer, immutableUpdate()))
            .build()
        // The receiver and the screen cancel it under the same id.
        NotificationManagerCompat.from(context).notify(code, notification)
    }

    companion object {
        private const val CHANNEL = "pritavan_call_kit"
        private const val INCOMING_CHANNEL = "pritavan_incoming_calls"
        private const val MISSED_CHANNEL = "pritavan_missed_calls"

        private var live: PritavanCallKitPlugin? = null

        /** Sends the action to the live app engine; false when no engine has the plugin. */
        fun deliver(action: Map<String, Any?>): Boolean {
            val channel = live?.channel ?: return false
            channel.invokeMethod("action", action)
            return true
        }

        fun immutableUpdate(): Int = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        private fun createNotificationChannels(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            context.getSystemService(NotificationManager::class.java).createNotificationChannels(
                listOf(
                    NotificationChannel(INCOMING_CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
                    NotificationChannel(MISSED_CHANNEL, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
                ),
            )
        }
    }
}
