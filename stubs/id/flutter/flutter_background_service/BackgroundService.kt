// Stand-in for the flutter_background_service plugin, which no registry here serves: a small
// working replacement with the members the app calls. See README.md.
package id.flutter.flutter_background_service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONObject

/** The plugin's settings, kept in preferences. */
class Config(context: Context) {
    private val prefs = context.getSharedPreferences("id.flutter.background_service", Context.MODE_PRIVATE)

    fun setAutoStartOnBoot(value: Boolean) = prefs.edit().putBoolean("auto_start_on_boot", value).apply()

    fun isManuallyStopped(): Boolean = prefs.getBoolean("is_manually_stopped", false)

    fun setManuallyStopped(value: Boolean) = prefs.edit().putBoolean("is_manually_stopped", value).apply()

    /** The Dart entry of the background isolate; zero until Dart's configure stores one. */
    fun getBackgroundHandle(): Long = prefs.getLong("background_handle", 0L)

    fun setBackgroundHandle(value: Long) = prefs.edit().putLong("background_handle", value).apply()
}

/** Messages from the app to the background isolate, once that isolate listens. */
class Pipe {
    private val listeners = mutableListOf<(JSONObject) -> Unit>()

    fun addListener(listener: (JSONObject) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (JSONObject) -> Unit) = listeners.remove(listener)

    fun hasListener(): Boolean = listeners.isNotEmpty()

    fun invoke(data: JSONObject) = listeners.toList().forEach { it(data) }
}

object FlutterBackgroundServicePlugin {
    val servicePipe = Pipe()
}

/** Brings the host back when its alarm fires, unless the host was stopped on purpose. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!Config(context).isManuallyStopped()) BackgroundService.start(context)
    }

    companion object {
        private const val REQUEST_CODE = 111
        private const val INTERVAL_MS = 60_000L

        private fun alarm(context: Context, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
            context, REQUEST_CODE, Intent(context, WatchdogReceiver::class.java), flags or PendingIntent.FLAG_IMMUTABLE,
        )

        internal fun enqueue(context: Context) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS,
                alarm(context, PendingIntent.FLAG_UPDATE_CURRENT)!!,
            )
        }

        fun remove(context: Context) {
            val pending = alarm(context, PendingIntent.FLAG_NO_CREATE) ?: return
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
            pending.cancel()
        }
    }
}

/**
 * The host: a foreground service that runs the background Dart entry in its own engine. The
 * entry calls "listen" on the channel below once it takes messages; the pipe reaches it from then
 * on as "onReceiveData" with the message's JSON text.
 */
class BackgroundService : Service() {
    private var engine: FlutterEngine? = null
    private var channel: MethodChannel? = null
    private val listener: (JSONObject) -> Unit = { channel?.invokeMethod("onReceiveData", it.toString()) }

    override fun onCreate() {
        super.onCreate()
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL, "Background service", NotificationManager.IMPORTANCE_LOW),
            )
            Notification.Builder(this, NOTIFICATION_CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The title, channel and notification id are fixed in this stub, unlike the real plugin,
        // which takes the initial notification title, content, channel id and notification id from
        // the app's Android configuration.
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(applicationInfo.icon).setContentTitle("Running").build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = Config(this)
        config.setManuallyStopped(false)
        WatchdogReceiver.enqueue(this)
        if (engine == null) runDart(config.getBackgroundHandle())
        return START_STICKY
    }

    private fun runDart(handle: Long) {
        val callback = FlutterCallbackInformation.lookupCallbackInformation(handle) ?: return stopSelf()
        val loader = FlutterInjector.instance().flutterLoader()
        loader.startInitialization(applicationContext)
        loader.ensureInitializationComplete(applicationContext, null)
        val newEngine = FlutterEngine(this)
        engine = newEngine
        channel = MethodChannel(newEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                if (call.method != "listen") return@setMethodCallHandler result.notImplemented()
                FlutterBackgroundServicePlugin.servicePipe.addListener(listener)
                result.success(null)
            }
        }
        newEngine.dartExecutor.executeDartCallback(DartExecutor.DartCallback(assets, loader.findAppBundlePath(), callback))
    }

    override fun onDestroy() {
        FlutterBackgroundServicePlugin.servicePipe.removeListener(listener)
        channel = null
        engine?.destroy()
        engine = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "id.flutter/background_service_bg"
        private const val NOTIFICATION_CHANNEL = "id.flutter.background_service"
        private const val NOTIFICATION_ID = 112

        internal fun start(context: Context) {
            val intent = Intent(context, BackgroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
    }
}
