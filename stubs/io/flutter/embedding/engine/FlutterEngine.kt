// Stand-in for the Flutter embedding (io.flutter.*), the app's host: an engine with its Dart
// executor, the plugins added to it and its platform views. See README.md.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
    val platformViewsController = PlatformViewsController()

    /** Detaches every plugin, then stops Dart. */
    fun destroy() {
        plugins.removeAll()
        dartExecutor.stop()
    }

    class PluginRegistry internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = mutableListOf<FlutterPlugin>()

        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
