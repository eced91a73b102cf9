/*
 * Runs a headless Flutter engine inside a foreground service so a widget's push-to-talk intents
 * reach Dart while no app UI exists. onCreate checks the microphone permission on API 34 and up,
 * goes foreground, finishes Flutter loader setup, wires the method channel to this service and
 * starts the default Dart entrypoint. onStartCommand sends toggle and stop intents to toggle,
 * which calls backgroundPttToggle and, from the reply, updates the notification, schedules a
 * delayed stop, retries or stops. The engine and channel are set in onCreate and released in
 * onDestroy, and toggle acts only while both exist and Dart is running.
 */
package ir.sylalor.pritavan

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Foreground service that lets the chat-list widget's PTT button work while the
 * app is closed.
 *
 * The service owns one headless Flutter engine and forwards each toggle to the
 * Dart side over the widget method channel.
 */
class WidgetPttService : Service(), MethodChannel.MethodCallHandler {

    /**
     * Stays null when onCreate returns early after the permission check, which is how
     * onStartCommand knows not to go foreground again.
     */
    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null
    /**
     * Counts notImplemented retries; only ACTION_TOGGLE resets it, so a stop intent uses whatever
     * budget is left.
     */
    private var retryCount = 0
    /**
     * Main-thread handler that holds only the delayed stopSelf, so clearing it with
     * removeCallbacksAndMessages(null) cancels that stop and nothing else.
     */
    private val pendingStop = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        // The check runs before startForeground, so on API 34 and up a missing permission stops
        // the service before it ever goes foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "Cannot start PTT: RECORD_AUDIO permission not granted")
            stopSelf()
            return
        }

        createNotificationChannel()
        // Goes foreground before the Flutter loader work below, which blocks until initialization
        // is complete.
        startForeground(NOTIFICATION_ID, notification())

        val loader = FlutterInjector.instance().flutterLoader()
        if (!loader.initialized()) {
            loader.startInitialization(applicationContext)
        }
        // Blocks until the Flutter native library and assets are ready; the engine below can't be
        // built before that.
        loader.ensureInitializationComplete(applicationContext, null)

        val newEngine = FlutterEngine(this)
        // The handler is set before the entrypoint runs, so Dart's first calls on the channel
        // already reach onMethodCall.
        channel = MethodChannel(newEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler(this@WidgetPttService)
        }
        engine = newEngine

        newEngine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint.createDefault(),
        )

        // On failure the engine stays assigned, and onDestroy still destroys it.
        if (!newEngine.dartExecutor.isExecutingDart) {
            Log.e(TAG, "PTT engine did not start Dart; stopping")
            stopSelf()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The headless engine never hands over an initial widget action.
        if (call.method == "getInitialWidgetAction") result.success(null) else onWidgetUpdate(this, call, result)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A stop sends the same Dart call as a toggle, with no retry reset and no cancel of a
        // pending stop; a null intent or any other action does nothing.
        if (intent?.action == ACTION_STOP) {
            toggle(intent)
        } else if (intent?.action == ACTION_TOGGLE) {
            // A fresh toggle gets the full retry budget, drops a stop still pending from the last
            // transmission and takes the foreground back, which that stop gave up.
            retryCount = 0
            pendingStop.removeCallbacksAndMessages(null)
            if (engine != null) startForeground(NOTIFICATION_ID, notification())
            toggle(intent)
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun toggle(intent: Intent) {
        val roomId = intent.getStringExtra(ChatHomeWidgetProvider.EXTRA_ROOM_ID)
        val currentUserId = intent.getStringExtra(EXTRA_CURRENT_USER_ID)
        val contactId = intent.getStringExtra(EXTRA_CONTACT_ID)
        val ch = channel
        // For example, a stop tapped on the "starting" notification carries no extras, so roomId
        // is null and the service just stops.
        if (roomId.isNullOrEmpty() || ch == null || engine?.dartExecutor?.isExecutingDart != true) {
            Log.e(TAG, "Cannot toggle PTT: ${if (roomId.isNullOrEmpty()) "widget has no room id" else "no running engine"}")
            stopSelf()
            return
        }

        // Logs only whether a user id is present, never the id itself.
        Log.i(TAG, "Toggling headless PTT for room=$roomId metadataUser=${!currentUserId.isNullOrEmpty()}")
        ch.invokeMethod(
            "backgroundPttToggle",
            mapOf(
                "roomId" to roomId,
                "currentUserId" to currentUserId,
                "contactId" to contactId,
                "isAutomationBot" to
                    intent.getBooleanExtra(EXTRA_AUTOMATION, false),
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // A null or non-Boolean reply counts as not speaking.
                    val speaking = result as? Boolean ?: false
                    Log.i(TAG, "Headless PTT result speaking=$speaking")
                    if (speaking) {
                        // Reusing NOTIFICATION_ID replaces the foreground notification in place,
                        // and its stop action now carries the room extras.
                        getSystemService(NotificationManager::class.java)
                            .notify(NOTIFICATION_ID, notification(speaking = true, source = intent))
                    } else {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        // The notification goes at once, and the service stops one second later
                        // unless a new toggle comes first.
                        pendingStop.postDelayed(::stopSelf, 1_000)
                    }
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    Log.e(TAG, "Headless PTT error $errorCode: $errorMessage")
                    stopSelf()
                }

                override fun notImplemented() {
                    // The Dart side may not have registered its handler yet;
                    // retry a bounded number of times.
                    if (retryCount++ < 30) {
                        Log.d(TAG, "Dart widget handler not ready; retry=$retryCount")
                        // With the post-increment, counts 0 through 29 pass, so there are at most
                        // 30 retries 500 ms apart (about 15 seconds); these posts use a fresh
                        // handler, so a new toggle does not cancel them.
                        Handler(mainLooper).postDelayed({ toggle(intent) }, 500)
                    } else {
                        stopSelf()
                    }
                }
            },
        )
    }

    private fun notification(
        speaking: Boolean = false,
        source: Intent? = null,
    ): Notification {
        val stop = Intent(this, WidgetPttService::class.java).apply {
            action = ACTION_STOP
            // Carry the transmit extras over to the stop action.
            source?.extras?.let { putExtras(it) }
        }
        // One fixed request code plus FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent whose extras are replaced by the latest build, including with none when
        // source is null.
        val stopPending = PendingIntent.getService(
            this,
            PTT_STOP_REQUEST_CODE,
            stop,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, NOTIFICATION_CHANNEL)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
        val title =
            getString(
                if (speaking) R.string.widget_ptt_notification_title_speaking
                else R.string.widget_ptt_notification_title_starting,
            )
        val body =
            getString(
                if (speaking) R.string.widget_ptt_notification_body_speaking
                else R.string.widget_ptt_notification_body_connecting,
            )
        return builder
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .addAction(
                android.R.drawable.ic_media_pause,
                getString(R.string.widget_ptt_notification_stop),
                stopPending,
            )
            .build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val name = getString(R.string.widget_ptt_channel_name)
        val description = getString(R.string.widget_ptt_channel_description)
        // Low importance keeps this ongoing notification silent.
        val channel =
            NotificationChannel(
                NOTIFICATION_CHANNEL,
                name,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                this.description = description
            }
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The handler is detached before the engine is destroyed, so no channel call lands on a
     * service being torn down.
     */
    override fun onDestroy() {
        channel?.setMethodCallHandler(null)
        channel = null
        engine?.destroy()
        engine = null
        super.onDestroy()
    }

    companion object {
        const val ACTION_TOGGLE = "ir.sylalor.pritavan.widget.PTT_TOGGLE"
        const val ACTION_STOP = "ir.sylalor.pritavan.widget.PTT_STOP"
        const val EXTRA_CURRENT_USER_ID = "ptt_current_user_id"
        const val EXTRA_CONTACT_ID = "ptt_contact_id"
        const val EXTRA_AUTOMATION = "ptt_automation"

        private const val TAG = "PritavanWidgetPTT"
        private const val CHANNEL = "ir.sylalor.pritavan/chat_widget"
        private const val NOTIFICATION_CHANNEL = "pritavan_widget_ptt"
        private const val NOTIFICATION_ID = 7421
        private const val PTT_STOP_REQUEST_CODE = 202

        /** Stores the rooms or labels that Dart sends on the widget channel, from any engine. */
        fun onWidgetUpdate(context: Context, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "updateRooms" -> {
                    (call.arguments as? List<*>)?.let {
                        // Generic types are erased, so filterIsInstance only drops non-map
                        // entries; arguments that aren't a list skip saving yet still report
                        // success.
                        ChatHomeWidgetProvider.saveRooms(context, it.filterIsInstance<Map<String, Any?>>())
                    }
                    result.success(null)
                }
                "updateLocale" -> {
                    (call.arguments as? Map<*, *>)?.let {
                        // Keys are stringified, so a numeric key 1 is saved as "1".
                        ChatHomeWidgetProvider.saveLocale(context, it.mapKeys { (key) -> key.toString() })
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
