// Stand-in for the Flutter embedding (io.flutter.*), the app's host, which no registry here
// serves: only the members the app calls. See README.md.
package io.flutter

import android.content.Context

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}

/** Finds the Flutter assets, which the app packs under flutter_assets/ in its APK assets. */
class FlutterLoader {
    private var initialized = false

    fun initialized(): Boolean = initialized

    fun startInitialization(applicationContext: Context) {
        initialized = true
    }

    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(initialized) { "ensureInitializationComplete must be called after startInitialization" }
    }

    fun findAppBundlePath(): String = BUNDLE

    fun getLookupKeyForAsset(asset: String): String = "$BUNDLE/$asset"

    private companion object {
        const val BUNDLE = "flutter_assets"
    }
}
