package ir.sylalor.pritavan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the background host after boot; BootReceiverHelper switches it on and off. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) HeyGappyTrigger.startBackgroundHost(context)
    }
}
