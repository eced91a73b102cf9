package ir.sylalor.pritavan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat

import id.flutter.flutter_background_service.BackgroundService
import id.flutter.flutter_background_service.Config
import id.flutter.flutter_background_service.FlutterBackgroundServicePlugin
import id.flutter.flutter_background_service.WatchdogReceiver

import org.json.JSONObject

/**
 * Delivers a Hey Gappy trigger to the flutter_background_service background
 * isolate over the service pipe.
 */
object HeyGappyTrigger {
    private const val TAG = "HeyGappyTrigger"

    /** Method name sent over the service pipe. */
    private const val EVENT = "triggerHeyGappy"

    /** How long to wait for the background isolate to attach to the pipe. */
    private const val ATTACH_TIMEOUT_MS = 8_000L

    /**
     * How often awaitAttach checks whether the isolate has started listening.
     */
    private const val ATTACH_POLL_MS = 150L

    /** Interval between attempts to start the host while waiting for it to attach. */
    private const val START_RETRY_MS = 1_000L

    /**
     * Triggers Hey Gappy when the background isolate can receive it, restarting
     * the host if it is not listening.
     *
     * @param inApp Passed to the background isolate as the `inApp` argument.
     * @param onResult Called, when the host had to be restarted first, with
     *   `true` once the trigger is delivered or `false` when sending failed or
     *   the isolate never attached.
     * @return true when the trigger was delivered or a restart was issued —
     *   not a guarantee that [onResult] will report success.
     */
    fun trigger(
        context: Context,
        inApp: Boolean = false,
        onResult: ((Boolean) -> Unit)? = null,
    ): Boolean {
        // Without the microphone, guide the user to grant it and leave the
        // background host untouched.
        if (!hasMicrophonePermission(context)) {
            Log.w(TAG, "Microphone permission is not granted; not triggering")
            promptForMicrophone(context)
            return false
        }

        // Fast path when the isolate is already listening. The result is returned directly, and
        // onResult is never called here.
        val pipe = FlutterBackgroundServicePlugin.servicePipe
        if (pipe.hasListener()) {
            return send(inApp)
        }

        // A zero background handle counts as never configured. A restart could not bring up an
        // isolate, so nothing is started.
        if (!isConfigured(context)) {
            Log.w(TAG, "Background host was never configured; cannot trigger")
            return false
        }

        restartBackgroundHost(context)
        // The application context keeps the polling from holding on to the caller, such as a
        // service, after the caller is destroyed.
        val appContext = context.applicationContext
        awaitAttach(appContext, inApp, onResult)
        return true
    }

    private fun awaitAttach(
        context: Context,
        inApp: Boolean,
        onResult: ((Boolean) -> Unit)?,
    ) {
        val handler = Handler(Looper.getMainLooper())
        // Over the 8 s window, polling every 150 ms gives about 53 checks. The start is re-issued
        // roughly once per second, about seven more times.
        val deadline = System.currentTimeMillis() + ATTACH_TIMEOUT_MS
        var nextStartAt = System.currentTimeMillis() + START_RETRY_MS
        // Poll on the main thread until the isolate attaches or the deadline passes.
        handler.post(
            object : Runnable {
                override fun run() {
                    // Each awaitAttach call ends in exactly one onResult call: the send outcome,
                    // or false at the deadline.
                    if (FlutterBackgroundServicePlugin.servicePipe.hasListener()) {
                        val delivered = send(inApp)
                        onResult?.invoke(delivered)
                        return
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        Log.w(TAG, "Background isolate did not attach in time")
                        onResult?.invoke(false)
                        return
                    }
                    if (System.currentTimeMillis() >= nextStartAt) {
                        // Re-issue the start in case the earlier one did not take.
                        startBackgroundHost(context)
                        nextStartAt = System.currentTimeMillis() + START_RETRY_MS
                    }
                    handler.postDelayed(this, ATTACH_POLL_MS)
                }
            },
        )
    }

    /**
     * Any Throwable from the pipe is logged and reported as false, never rethrown.
     */
    internal fun send(inApp: Boolean): Boolean {
        return try {
            FlutterBackgroundServicePlugin.servicePipe.invoke(
                JSONObject().apply {
                    put("method", EVENT)
                    put("args", JSONObject().apply { put("inApp", inApp) })
                },
            )
            Log.i(TAG, "Hey Gappy trigger delivered to the background isolate")
            true
        } catch (error: Throwable) {
            Log.e(TAG, "Could not deliver the Hey Gappy trigger", error)
            false
        }
    }

    private fun isConfigured(context: Context): Boolean {
        return try {
            // A read failure counts as not configured, so trigger returns false instead of
            // crashing the caller.
            Config(context).getBackgroundHandle() != 0L
        } catch (error: Throwable) {
            Log.e(TAG, "Could not read the background host configuration", error)
            false
        }
    }

    private fun hasMicrophonePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun promptForMicrophone(context: Context) {
        val appContext = context.applicationContext
        Toast.makeText(
            appContext,
            R.string.hey_gappy_microphone_required,
            Toast.LENGTH_LONG,
        ).show()
        // Deep-link straight to this app's details screen in the settings.
        try {
            // NEW_TASK is required because the activity is started from the application context
            // rather than an activity.
            appContext.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", appContext.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (error: Throwable) {
            Log.w(TAG, "Could not open the app settings", error)
        }
    }

    private fun restartBackgroundHost(context: Context) {
        try {
            // Mark the stop as manual and drop the watchdog, so the host comes
            // back only when startBackgroundHost is called below.
            Config(context).setManuallyStopped(true)
            WatchdogReceiver.remove(context)
            context.stopService(Intent(context, BackgroundService::class.java))
            // Give the old host a moment to stop before starting it again.
            Handler(Looper.getMainLooper()).postDelayed(
                { startBackgroundHost(context) },
                150L,
            )
        } catch (error: Throwable) {
            Log.e(TAG, "Could not restart the background host", error)
        }
    }

    internal fun startBackgroundHost(context: Context) {
        try {
            val intent = Intent(context, BackgroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, startForegroundService is used for the host start, and
                // BackgroundService must then call startForeground within the system's time limit.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (error: Throwable) {
            Log.e(TAG, "Could not start the background host", error)
        }
    }
}
