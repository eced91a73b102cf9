/*
 * Builds an AppTextFieldView for each platform view Flutter creates under VIEW_TYPE, decoding
 * creation params with StandardMessageCodec and passing every view the same messenger.
 */
package ir.sylalor.pritavan.textfield

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Creates one native [AppTextFieldView] per `AndroidView` in the widget tree. */
class AppTextFieldFactory(
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Params that aren't a map become an empty map instead of failing creation.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        AppTextFieldView(
            context,
            viewId,
            messenger,
            args as? Map<String, Any?> ?: emptyMap<String, Any?>(),
        )

    companion object {
        const val VIEW_TYPE = "ir.sylalor.pritavan/text_field"
    }
}
