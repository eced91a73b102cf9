/*
 * Hosts the Flutter engine and connects the app's native features to it. It adds two plugins,
 * registers the native text field factory, creates a MeetingPip on the engine's messenger and
 * answers two method channels. Lifecycle callbacks are forwarded to MeetingPip, which exists only
 * between configureFlutterEngine and cleanUpFlutterEngine. The stopped flag separates the two ways
 * picture-in-picture can end: ending it after onStop is reported as dismissed, and ending it while
 * still started is reported as expanded.
 */
package ir.sylalor.pritavan

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import ir.sylalor.chat_home_widget_bridge.ChatHomeWidgetBridgePlugin
import ir.sylalor.pritavan.textfield.AppTextFieldFactory
import org.pritavan.pritavan_call_kit.PritavanCallKitPlugin

/** The app's Flutter screen: joins the app's native parts to its engine. */
class MainActivity : FlutterActivity() {
    /**
     * Null before the engine is configured and after it is cleaned up, so every forwarded callback
     * uses a safe call and does nothing at those times.
     */
    private var meetingPip: MeetingPip? = null

    /** Set between onStop and onStart; a picture-in-picture window that closes stops the activity first. */
    private var stopped = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(PritavanCallKitPlugin())
        flutterEngine.plugins.add(ChatHomeWidgetBridgePlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.platformViewsController.registry
            .registerViewFactory(AppTextFieldFactory.VIEW_TYPE, AppTextFieldFactory(messenger))
        meetingPip = MeetingPip(this, messenger)
        MethodChannel(messenger, WIDGET_CHANNEL).setMethodCallHandler(::onWidgetCall)
        MethodChannel(messenger, APP_CHANNEL).setMethodCallHandler(::onAppCall)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Disposed before super cleans up the engine, then dropped so later lifecycle callbacks no
        // longer reach it.
        meetingPip?.dispose()
        meetingPip = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    private fun onWidgetCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // The widget launch this screen was started with, or null.
            "getInitialWidgetAction" -> result.success(
                intent.getStringExtra(ChatHomeWidgetProvider.EXTRA_ACTION)?.let {
                    // Without an action extra the reply is null; an action without a room id gives
                    // a map whose roomId is null.
                    mapOf("action" to it, "roomId" to intent.getStringExtra(ChatHomeWidgetProvider.EXTRA_ROOM_ID))
                },
            )
            else -> WidgetPttService.onWidgetUpdate(this, call, result)
        }
    }

    private fun onAppCall(call: MethodCall, result: MethodChannel.Result) {
        // Read for every method, though only the two set calls use it; a missing or non-boolean
        // argument counts as false.
        val enabled = call.argument<Boolean>("enabled") == true
        val floating = Intent(this, FloatingAssistantService::class.java)
        // Methods that answer with a value return early. Methods that only act fall through to the
        // shared success(null) below, and unknown methods get notImplemented. From API 26 the
        // floating assistant is started as a foreground service.
        when (call.method) {
            "setWidgetEnabled" -> ChatHomeWidgetProvider.setEnabled(this, enabled)
            "setBootReceiverEnabled" -> BootReceiverHelper.setBootReceiverEnabled(this, enabled)
            "isBootReceiverEnabled" -> return result.success(BootReceiverHelper.isBootReceiverEnabled(this))
            "startFloatingAssistant" ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(floating) else startService(floating)
            "stopFloatingAssistant" -> stopService(floating)
            "triggerHeyGappy" -> return result.success(HeyGappyTrigger.trigger(this, inApp = true))
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    override fun onResume() {
        super.onResume()
        meetingPip?.onResumed()
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        meetingPip?.onUserLeaving()
    }

    // Every start of another activity passes through here.
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        meetingPip?.onLaunchingActivity()
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // dismissed is true only when picture-in-picture ends after onStop. Ending it while
        // started, as when the window is expanded back, gives false; the test expects both cases.
        meetingPip?.onModeChanged(isInPictureInPictureMode, dismissed = !isInPictureInPictureMode && stopped)
    }

    private companion object {
        /**
         * These names must match the channels on the Dart side; the tests use the same strings.
         */
        const val WIDGET_CHANNEL = "ir.sylalor.pritavan/chat_widget"
        const val APP_CHANNEL = "ir.sylalor.pritavan/app"
    }
}
