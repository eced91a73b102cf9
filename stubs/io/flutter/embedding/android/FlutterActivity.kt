// Stand-in for the Flutter embedding (io.flutter.*), the app's host: an activity that starts an
// engine, lets the app configure it, shows a FlutterView and runs the app's Dart main. See
// README.md.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
        setContentView(FlutterView(this))
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let {
            cleanUpFlutterEngine(it)
            it.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }
}

/** The view Flutter draws into. */
class FlutterView(context: Context) : FrameLayout(context)
