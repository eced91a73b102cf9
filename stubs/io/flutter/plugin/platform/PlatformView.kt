// Stand-in for the Flutter embedding (io.flutter.*), the app's host. See README.md.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewType, factory) == null

    /** Dart side: an AndroidView of this view type asks for its native view. */
    fun createForDart(context: Context, viewType: String, viewId: Int, creationParams: Any?): PlatformView =
        factories.getValue(viewType).create(context, viewId, creationParams)
}
