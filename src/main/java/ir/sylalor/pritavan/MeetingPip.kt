/*
 * Connects a Flutter method channel to Android picture-in-picture for a meeting screen. Dart sends
 * a config map through "configure" or "enter", and each params update rebuilds the aspect ratio,
 * auto-enter flag and action buttons from that map. Taps on the PiP buttons arrive as broadcasts,
 * which the receiver forwards back to Dart as "control" calls. The host activity reports lifecycle
 * events through the public on* methods, and mode changes go to Dart as "changed". The launching
 * flag turns standby entry off while another activity covers this one.
 */
package ir.sylalor.pritavan

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import android.util.Rational
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges the Flutter meeting screen onto native picture-in-picture.
 */
class MeetingPip(
    private val activity: Activity,
    messenger: BinaryMessenger,
) {
    companion object {
        const val CHANNEL = "ir.sylalor.pritavan/meeting_pip"
        private const val TAG = "MeetingPip"
        private const val ACTION_CONTROL = "ir.sylalor.pritavan.MEETING_PIP_CONTROL"
        private const val EXTRA_CONTROL = "control"
        private const val CONTROL_MIC = "mic"
        private const val CONTROL_CAMERA = "camera"
        private const val CONTROL_LEAVE = "leave"

        // ActivityCompat holds a single process-wide delegate; remember which instance installed it
        // so that disposing an older instance does not remove a newer one's delegate.
        private var installedDelegate: ActivityCompat.PermissionCompatDelegate? = null
    }

    private val channel = MethodChannel(messenger, CHANNEL)
    private var config: Map<String, Any?> = emptyMap()
    /**
     * True from onLaunchingActivity until the next onResumed. While it is set, auto-enter is off
     * and onUserLeaving does not enter, so opening another screen does not push the meeting into
     * PiP.
     */
    private var launching = false

    /**
     * Computed once at construction. When it is false, the receiver and the delegate are never
     * registered and the PiP calls below do nothing.
     */
    private val isSupported =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without the control extra are ignored.
            val control = intent.getStringExtra(EXTRA_CONTROL) ?: return
            channel.invokeMethod("control", control)
        }
    }

    private val permissionDelegate = object : ActivityCompat.PermissionCompatDelegate {
        override fun requestPermissions(requestedActivity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
            // A permission prompt is about to cover the activity; update the PiP params
            // without handling the request itself.
            if (requestedActivity == activity) onLaunchingActivity()
            // Returning false lets ActivityCompat carry on with the normal permission request.
            return false
        }
        override fun onActivityResult(returningActivity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
    }

    init {
        channel.setMethodCallHandler(::onCall)
        if (isSupported) {
            ContextCompat.registerReceiver(
                activity,
                receiver,
                IntentFilter(ACTION_CONTROL),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            installedDelegate = permissionDelegate
            ActivityCompat.setPermissionCompatDelegate(permissionDelegate)
        }
    }

    /**
     * Only a Boolean true enables standby. A missing or non-Boolean value counts as off.
     */
    private val standingBy get() = config["standBy"] == true

    private fun onCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isSupported" -> result.success(isSupported)
            "configure" -> {
                // Replaces the whole config, and null arguments clear it. An empty map turns
                // standby off, but the mic and camera actions still appear, because only an
                // explicit false hides them.
                config = call.arguments<Map<String, Any?>>() ?: emptyMap()
                apply()
                result.success(null)
            }
            "enter" -> {
                // Keeps the previous config when no arguments are sent. The new params go straight
                // into enterPictureInPictureMode instead of through apply.
                config = call.arguments<Map<String, Any?>>() ?: config
                result.success(enter())
            }
            "close" -> {
                // Sends the whole task to the back, which dismisses the PiP window. Outside PiP it
                // does nothing.
                if (isSupported && activity.isInPictureInPictureMode) activity.moveTaskToBack(true)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Pre-Android 12 has no PictureInPictureParams.Builder.setAutoEnterEnabled, so preserve the hook. */
    fun onUserLeaving() {
        // From Android 12 the auto-enter param covers this, so only older versions enter by hand
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && standingBy && !launching) enter()
    }

    fun onLaunchingActivity() {
        // Repeated calls are ignored, and nothing changes when not standing by.
        if (launching || !standingBy) return
        launching = true
        apply()
    }

    fun onResumed() {
        // Only a resume that follows a launch re-applies params, which restores auto-enter.
        if (!launching) return
        launching = false
        apply()
    }

    fun onModeChanged(inPip: Boolean, dismissed: Boolean) {
        channel.invokeMethod("changed", mapOf("inPip" to inPip, "dismissed" to dismissed))
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
        if (isSupported) {
            // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
            // registered.
            runCatching { activity.unregisterReceiver(receiver) }
            // Identity check, so only the instance that installed the shared delegate clears it.
            if (installedDelegate === permissionDelegate) {
                installedDelegate = null
                ActivityCompat.setPermissionCompatDelegate(null)
            }
        }
    }

    private fun enter(): Boolean {
        if (!isSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // The returned Boolean reports whether PiP was entered, and a thrown
            // IllegalStateException also reports false to Dart.
            activity.enterPictureInPictureMode(params())
        } catch (error: IllegalStateException) {
            Log.w(TAG, "Could not enter picture-in-picture", error)
            false
        }
    }

    private fun apply() {
        if (!isSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            activity.setPictureInPictureParams(params())
        } catch (error: IllegalStateException) {
            // A failed optional param update must not interrupt an in-progress meeting.
            Log.w(TAG, "Could not set picture-in-picture params", error)
        }
    }

    private fun params(): PictureInPictureParams {
        // Defaults to a 3:4 portrait ratio. Numbers from Dart are truncated, so 16.0 becomes 16.
        val width = (config["aspectWidth"] as? Number)?.toInt() ?: 3
        val height = (config["aspectHeight"] as? Number)?.toInt() ?: 4
        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(width, height))
            .setActions(actions())
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Auto-enter is on only while standing by and no other activity is launching.
                    setAutoEnterEnabled(standingBy && !launching)
                    setSeamlessResizeEnabled(false)
                }
            }
            .build()
    }

    private fun actions(): List<RemoteAction> {
        val micOn = config["micOn"] == true
        val cameraOn = config["cameraOn"] == true
        val mic = if (config["canUseMic"] != false) {
            action(CONTROL_MIC, if (micOn) R.drawable.meeting_pip_mic else R.drawable.meeting_pip_mic_off,
                label(if (micOn) "mute" else "unmute"), 0)
        } else null
        val camera = if (config["canUseCamera"] != false) {
            action(CONTROL_CAMERA, if (cameraOn) R.drawable.meeting_pip_camera else R.drawable.meeting_pip_camera_off,
                label(if (cameraOn) "cameraOff" else "cameraOn"), 1)
        } else null
        val leave = action(CONTROL_LEAVE, R.drawable.meeting_pip_leave, label("leave"), 2)

        // Trims by importance: leave first, then mic, then camera. The next lines restore the
        // display order. For example, with room for 2 and both mic and camera allowed, available
        // is leave and mic, and the result is mic then leave.
        val available = listOfNotNull(leave, mic, camera).take(activity.maxNumPictureInPictureActions)
        val priority = listOfNotNull(mic, camera, leave)
        return priority.filter { it in available }
    }

    /**
     * For example, key "mute" reads config["muteLabel"]. A missing or non-String value gives an
     * empty title.
     */
    private fun label(key: String): String = config["${key}Label"] as? String ?: ""

    private fun action(control: String, icon: Int, title: String, requestCode: Int): RemoteAction {
        val intent = Intent(ACTION_CONTROL).setPackage(activity.packageName).putExtra(EXTRA_CONTROL, control)
        // The intents differ only by extra, which PendingIntent matching ignores, so the separate
        // request codes 0, 1 and 2 keep the three actions distinct. FLAG_UPDATE_CURRENT refreshes
        // the extra on an existing one. setPackage keeps delivery inside this app, matching the
        // non-exported receiver.
        val pending = PendingIntent.getBroadcast(
            activity, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return RemoteAction(Icon.createWithResource(activity, icon), title, title, pending)
    }
}
