/*
 * Lets Dart code push a chat message to the home-screen widget. An "updateMessage" call on the
 * method channel becomes an explicit broadcast to ChatHomeWidgetMessageReceiver in the host app's
 * package, which stores the message and refreshes the widget. The binding and channel are assigned
 * in onAttachedToEngine, so onMethodCall and onDetachedFromEngine need that call to have run
 * first.
 */
package ir.sylalor.chat_home_widget_bridge

import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ChatHomeWidgetBridgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterPluginBinding
        channel = MethodChannel(
            binding.binaryMessenger,
            "ir.sylalor.pritavan/chat_widget_background",
        )
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every other method name is answered with notImplemented.
        if (call.method != "updateMessage") {
            result.notImplemented()
            return
        }

        val applicationContext = binding.applicationContext
        val widgetIntent = Intent(ACTION_UPDATE).apply {
            setClassName(
                applicationContext.packageName,
                "ir.sylalor.pritavan.ChatHomeWidgetMessageReceiver",
            )
            putExtra("roomId", call.argument<String>("roomId"))
            putExtra("name", call.argument<String>("name"))
            putExtra("message", call.argument<String>("message"))
            // A missing time becomes 0 and is always put, so the receiver's current-time default
            // for an absent extra never applies to messages sent from here.
            putExtra("time", call.argument<Number>("time")?.toLong() ?: 0L)
        }
        // sendBroadcast does not wait for the receiver, so success only means the intent was sent.
        applicationContext.sendBroadcast(widgetIntent)
        result.success(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        const val ACTION_UPDATE = "ir.sylalor.pritavan.CHAT_WIDGET_MESSAGE"
    }
}
