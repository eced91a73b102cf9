/*
 * Switches starting at boot on or off by enabling or disabling the app's BootReceiver together
 * with the background-service library's WatchdogReceiver. It then reports the effective state of
 * BootReceiver alone. The library's auto-start-on-boot setting is written as false on every call,
 * whichever value enabled has.
 */
package ir.sylalor.pritavan

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import id.flutter.flutter_background_service.Config
import id.flutter.flutter_background_service.WatchdogReceiver

object BootReceiverHelper {
    private const val TAG = "BootReceiverHelper"

    fun setBootReceiverEnabled(context: Context, enabled: Boolean) {
        val pm = context.packageManager
        Config(context).setAutoStartOnBoot(false)

        val newState = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        Log.d(TAG, "setBootReceiverEnabled: enabled=$enabled, newState=$newState")

        val components = listOf(
            ComponentName(context, BootReceiver::class.java),
            ComponentName(context, WatchdogReceiver::class.java)
        )

        // Both receivers get the same state; DONT_KILL_APP asks the system not to kill the app
        // process while the change is applied.
        for (component in components) {
            pm.setComponentEnabledSetting(
                component,
                newState,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    fun isBootReceiverEnabled(context: Context): Boolean {
        val pm = context.packageManager
        val component = ComponentName(context, BootReceiver::class.java)
        // Only BootReceiver is read here, not WatchdogReceiver.
        val state = pm.getComponentEnabledSetting(component)
        
        val isEnabled = when (state) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> {
                // DEFAULT means the manifest decides, so read the receiver's declared enabled flag.
                if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    // getReceiverInfo throws NameNotFoundException if the receiver is not declared
                    // in the manifest.
                    pm.getReceiverInfo(component, 0).isEnabled
                } else {
                    true
                }
            }
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> false
            else -> pm.getReceiverInfo(component, 0).isEnabled // Fallback to PMS state for unknown states
        }

        Log.d(TAG, "isBootReceiverEnabled: state=$state, result=$isEnabled")
        return isEnabled
    }
}
