// Stand-in for the Flutter embedding (io.flutter.*), the app's host. See README.md.
package io.flutter.view

import io.flutter.embedding.engine.dart.DartExecutor

/** A Dart callback that a handle names; here its body is the Kotlin function a test registers. */
class FlutterCallbackInformation private constructor(internal val entry: (DartExecutor) -> Unit) {
    companion object {
        private val callbacks = HashMap<Long, FlutterCallbackInformation>()

        /** Dart side: PluginUtilities.getCallbackHandle, which makes a handle for a function. */
        fun register(handle: Long, entry: (DartExecutor) -> Unit) {
            callbacks[handle] = FlutterCallbackInformation(entry)
        }

        /** Null for a handle Dart never registered. */
        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = callbacks[handle]
    }
}
