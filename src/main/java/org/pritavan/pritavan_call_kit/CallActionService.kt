/*
 * A foreground service that takes call actions from intents built by dispatch and forwards each
 * one to a Dart callback run in a headless engine. Actions that arrive before Dart calls "ready"
 * are held in queued and then sent in arrival order. pending counts the accepted actions. Each
 * "handled" report lowers it, and the service finishes at zero or when the timeout fires. The Dart
 * callback handle lives in shared preferences through registerCallback and callbackHandle, and
 * zero means no handler.
 */
package org.pritavan.pritavan_call_kit

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation

/**
 * Runs a call action through a headless Flutter engine without opening
 * the app. The matching [PendingActions] entry is only cleared once Dart
 * reports that the action was sent.
 */
class CallActionService : Service() {

    /**
     * Created lazily by ensureEngine on the first action and reused by later actions. finish only
     * stops the service; the engine is destroyed in onDestroy.
     */
    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null

    /** Set once the Dart side reports ready; actions before that are queued. */
    private var ready = false

    private val queued = mutableListOf<Map<String, Any?>>()

    /** Actions handed to the service that Dart has not reported back on yet. */
    private var pending = 0
    /**
     * Set by finish or onDestroy. Once set, new actions are refused and repeated finish calls do
     * nothing.
     */
    private var stopping = false

    /**
     * Used only to post and cancel the giveUp timeout.
     */
    private val main = Handler(Looper.getMainLooper())

    /** A handler that never reports back still gets torn down. */
    private val giveUp = Runnable {
        Log.w(TAG, "Headless action handler timed out")
        finish()
    }

    override fun onCreate() {
        super.onCreate()
        // A service started with startForegroundService has to call startForeground soon, so this
        // is done at creation, before any intent is parsed.
        startForegroundNotice()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without an id or type extra, gives no action.
        val action = intent?.let(::actionOf)
        if (action == null) {
            // No usable action: stop unless others are still pending.
            if (pending == 0) finish()
            return START_NOT_STICKY
        }

        // Starts that arrive during teardown are ignored.
        if (stopping) {
            return START_NOT_STICKY
        }

        // Counted before the engine starts, so a failed start that calls finish resets it to zero.
        pending += 1
        // Each new action restarts the timeout.
        main.removeCallbacks(giveUp)
        // Example: with actions at 0 s and 15 s, the timer fires at 35 s unless pending reaches
        // zero first.
        main.postDelayed(giveUp, HANDLER_TIMEOUT_MS)

        if (ready) {
            send(action)
        } else {
            queued.add(action)
        }
        // Runs after the action is queued. If the start fails, finish clears that queue.
        ensureEngine()
        return START_NOT_STICKY
    }

    /** Idempotent. */
    private fun finish() {
        if (stopping) return
        stopping = true
        main.removeCallbacks(giveUp)
        // A late "handled" after this drives pending below zero, and finish then returns at once
        // because stopping is set.
        pending = 0
        queued.clear()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Reads the extras dispatch writes. A missing roomId becomes an empty string and a missing
     * isE2ee becomes false.
     */
    private fun actionOf(intent: Intent): Map<String, Any?>? {
        val id = intent.getStringExtra("id") ?: return null
        val type = intent.getStringExtra("type") ?: return null
        val roomId = intent.getStringExtra("roomId") ?: ""
        return hashMapOf<String, Any?>(
            "type" to type,
            "id" to id,
            "roomId" to roomId,
            "isE2ee" to intent.getBooleanExtra("isE2ee", false),
        )
    }

    private fun ensureEngine() {
        // A non-null engine means an earlier action already started it.
        if (engine != null) return
        // A start that throws must still end the service.
        try {
            startEngine()
        } catch (e: Exception) {
            Log.w(TAG, "Could not start the headless engine", e)
            finish()
        }
    }

    private fun startEngine() {
        val handle = callbackHandle(this)
        // Zero is the default callbackHandle returns when nothing was registered.
        if (handle == 0L) {
            Log.w(TAG, "No Dart action handler registered")
            finish()
            return
        }

        // The Flutter loader has to be ready before an engine can run Dart.
        val loader = FlutterInjector.instance().flutterLoader()
        if (!loader.initialized()) {
            loader.startInitialization(applicationContext)
        }
        // Blocks until the loader has finished, so findAppBundlePath below has a result.
        loader.ensureInitializationComplete(applicationContext, null)

        val callback = FlutterCallbackInformation.lookupCallbackInformation(handle)
        if (callback == null) {
            // The registered handle no longer resolves; forget it.
            Log.w(TAG, "Stale Dart action handler, dropping it")
            // Storing zero also makes later dispatch calls return false instead of starting this
            // service.
            registerCallback(this, 0L)
            finish()
            return
        }

        val newEngine = FlutterEngine(applicationContext)
        // Stored before Dart runs, so a second action cannot start a second engine.
        engine = newEngine

        val ch = MethodChannel(newEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Installed before the Dart callback runs, so the first "ready" call finds a handler.
        ch.setMethodCallHandler(::onDart)
        channel = ch

        newEngine.dartExecutor.executeDartCallback(
            DartExecutor.DartCallback(
                applicationContext.assets,
                loader.findAppBundlePath(),
                callback,
            ),
        )

        // Without running Dart, no "ready" or "handled" would ever arrive, so the service stops
        // now instead of waiting for the timeout.
        if (!newEngine.dartExecutor.isExecutingDart) {
            Log.w(TAG, "Headless engine did not start Dart")
            finish()
        }
    }

    private fun onDart(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "ready" -> {
                ready = true
                // Flushes in arrival order. Later actions go straight to send because ready is now
                // true.
                queued.forEach(::send)
                queued.clear()
                result.success(null)
            }
            // Dart reports a finished action; only a sent one is
            // dropped from the pending actions.
            "handled" -> {
                val id = call.argument<String>("id")
                // Only a Boolean true counts as sent. A missing id or any other value leaves the
                // pending entry in place.
                if (call.argument<Any>("sent") == true && id != null) {
                    PendingActions.forget(this, id)
                }
                pending -= 1
                // Example: two actions make pending 2. The first report lowers it to 1 and the
                // second to 0, which calls finish.
                if (pending <= 0) finish()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun send(action: Map<String, Any?>) {
        // No result callback is used; Dart answers through "handled" instead.
        channel?.invokeMethod("action", action)
    }

    override fun onDestroy() {
        // Repeats finish's clearing because the service can be destroyed without finish having
        // run. The handler is detached before the engine is destroyed.
        stopping = true
        main.removeCallbacks(giveUp)
        pending = 0
        queued.clear()
        channel?.setMethodCallHandler(null)
        channel = null
        engine?.destroy()
        engine = null
        super.onDestroy()
    }

    private fun startForegroundNotice() {
        // Notification channels exist only from Android O; minimum importance keeps the notice
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Call actions",
                        NotificationManager.IMPORTANCE_MIN,
                    ).apply { setShowBadge(false) },
                )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("Ending call")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "PritavanCallKit"
        private const val CHANNEL = "pritavan_call_kit/background"
        private const val CHANNEL_ID = "pritavan_call_actions"
        private const val NOTIFICATION_ID = 0x6761

        private const val PREFS = "pritavan_call_kit"
        private const val KEY_CALLBACK = "action_handler_handle"
        /**
         * 20 seconds; restarted by each new action.
         */
        private const val HANDLER_TIMEOUT_MS = 20_000L

        /**
         * Storing zero clears the handler.
         */
        fun registerCallback(context: Context, handle: Long) {
            context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_CALLBACK, handle)
                .apply()
        }

        fun callbackHandle(context: Context): Long =
            context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_CALLBACK, 0L)

        /** Returns whether the action was handed to the service. */
        fun dispatch(context: Context, action: Map<String, Any?>): Boolean {
            // Without a registered handler the action is not handed over, and the caller gets
            // false.
            if (callbackHandle(context) == 0L) return false

            val intent = Intent(context, CallActionService::class.java).apply {
                putExtra("type", action["type"] as? String)
                putExtra("id", action["id"] as? String)
                putExtra("roomId", (action["roomId"] as? String).orEmpty())
                // Only a Boolean true in the map becomes true.
                putExtra("isE2ee", action["isE2ee"] == true)
            }
            return try {
                // From Android O a background start needs startForegroundService, which onCreate
                // satisfies. A start the system refuses throws and returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (e: Exception) {
                Log.w(TAG, "Could not start the action service", e)
                false
            }
        }
    }
}
