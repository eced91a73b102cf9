// Stand-in for the Flutter embedding (io.flutter.*), the app's host. See README.md.
// Messages cross as objects: no codec encodes them.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun invokeMethod(channel: String, call: MethodCall, result: MethodChannel.Result?)
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) =
        messenger.invokeMethod(name, MethodCall(method, arguments), callback)

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

/**
 * In this stub, argument gives null when the arguments are not a map, unlike Flutter, which throws
 * ClassCastException for such arguments.
 */
class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class EventChannel {
    /**
     * This EventSink declares only success, while Flutter's also declares error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
