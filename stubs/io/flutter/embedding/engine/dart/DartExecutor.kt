// Stand-in for the Flutter embedding (io.flutter.*), the app's host. See README.md.
//
// There is no Dart VM here: a Dart entry point is a Kotlin function that a test supplies to play
// the Dart side. It runs on the main looper, where Dart's messages reach the platform, and it
// answers native calls through the handlers it sets with setDartHandler.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation

class DartExecutor : BinaryMessenger {
    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val main = Handler(Looper.getMainLooper())

    var isExecutingDart = false
        private set

    val binaryMessenger: BinaryMessenger get() = this

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) = run(entrypoint.entry)

    fun executeDartCallback(callback: DartCallback) = run(callback.callbackHandle.entry)

    private fun run(entry: (DartExecutor) -> Unit) {
        check(!isExecutingDart) { "This engine already runs Dart" }
        isExecutingDart = true
        main.post { if (isExecutingDart) entry(this) }
    }

    internal fun stop() {
        isExecutingDart = false
        nativeHandlers.clear()
        dartHandlers.clear()
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    /** A native call reaches Dart's handler later on the main looper, or comes back not implemented. */
    override fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        main.post {
            val handler = dartHandlers[channel]
            val reply = result ?: Reply()
            if (handler == null || !isExecutingDart) reply.notImplemented() else handler.onMethodCall(call, reply)
        }
    }

    /** Dart side: the handler that Dart sets on a channel. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Dart side: invokes a method on the channel's native handler and returns its reply. */
    fun invokeNative(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = nativeHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The reply to one call: a value, an error code, or not implemented. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false
        var answered = false

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }
    }

    /** The app's Dart main, which a test sets as the Dart side of every engine it starts. */
    class DartEntrypoint(internal val entry: (DartExecutor) -> Unit) {
        companion object {
            var main: (DartExecutor) -> Unit = {}

            fun createDefault() = DartEntrypoint(main)
        }
    }

    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation,
    )
}
