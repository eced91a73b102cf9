/*
 * Robolectric tests of MainActivity through its channels. start installs a DartEntrypoint.main
 * hook that captures the engine's DartExecutor and records every call that reaches one chosen
 * channel into received. The tests then call the native channels as Dart would and check the
 * replies. They cover the widget and app channels, meeting picture-in-picture events, the native
 * text field's revision handshake and the start-on-boot setting.
 */
package ir.sylalor.pritavan

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import id.flutter.flutter_background_service.BackgroundService
import id.flutter.flutter_background_service.WatchdogReceiver
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.dart.DartExecutor
import ir.sylalor.pritavan.textfield.AppTextFieldFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartExecutor
    /**
     * The method name and arguments of each recorded call, in arrival order, kept across every
     * start within one test.
     */
    private val received = mutableListOf<Pair<String, Any?>>()

    /**
     * Runs everything queued on the main looper, so posted work and channel messages land before
     * the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app; its Dart side records what reaches [channel]. */
    private fun start(channel: String = "", intent: Intent? = null): ActivityController<MainActivity> {
        // Runs each time the activity's engine starts Dart, so a second start replaces dart with
        // the new engine's executor. The handler answers every call with success(null).
        DartExecutor.DartEntrypoint.main = {
            dart = it
            it.setDartHandler(channel) { call, result -> received += call.method to call.arguments; result.success(null) }
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    private fun appCall(method: String, arguments: Any? = null) = dart.invokeNative(APP, method, arguments).value

    @Test
    fun appStartsAndItsChannelsAnswer() {
        // Launched the way a widget tap launches it, with an action and a room id.
        start(intent = Intent(app, MainActivity::class.java)
            .putExtra(ChatHomeWidgetProvider.EXTRA_ACTION, "room")
            .putExtra(ChatHomeWidgetProvider.EXTRA_ROOM_ID, "r7"))
        assertEquals(mapOf("action" to "room", "roomId" to "r7"), dart.invokeNative(WIDGET, "getInitialWidgetAction").value)
        // With nothing queued, the call kit hands back an empty list.
        assertEquals(emptyList<Any>(), dart.invokeNative("pritavan_call_kit", "takePendingActions").value)
        assertTrue(dart.invokeNative(APP, "noSuchCall").notImplemented)
        // Disabling the widget turns its provider component off in the package manager.
        appCall("setWidgetEnabled", mapOf("enabled" to false))
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, ChatHomeWidgetProvider::class.java)),
        )

        // A plain launch carries no widget extras, so the reply is null.
        start()
        assertEquals(null, dart.invokeNative(WIDGET, "getInitialWidgetAction").value)
    }

    @Test
    fun meetingPictureInPicture() {
        // The device is given the picture-in-picture feature before the activity starts.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val screen = start(MeetingPip.CHANNEL)
        val pip = MeetingPip.CHANNEL
        assertEquals(true, dart.invokeNative(pip, "isSupported").value)
        dart.invokeNative(pip, "configure", mapOf("standBy" to true, "micOn" to true, "aspectWidth" to 16, "aspectHeight" to 9))
        assertEquals(true, dart.invokeNative(pip, "enter").value)
        assertTrue(screen.get().isInPictureInPictureMode)

        // The control broadcast reaches Dart as a "control" call carrying the control's name. The
        // second broadcast has no control extra and adds nothing, so received holds one entry.
        app.sendBroadcast(Intent("ir.sylalor.pritavan.MEETING_PIP_CONTROL").setPackage(app.packageName).putExtra("control", "mic"))
        app.sendBroadcast(Intent("ir.sylalor.pritavan.MEETING_PIP_CONTROL").setPackage(app.packageName))
        idle()
        assertEquals(listOf("control" to "mic"), received)

        // Expanded back: the activity was never stopped.
        screen.get().onPictureInPictureModeChanged(false, Configuration())
        // Closed: the activity stops first.
        screen.pause().stop()
        // After stop the stopped flag is set, so this change is reported with dismissed true.
        screen.get().onPictureInPictureModeChanged(false, Configuration())
        idle()
        // drop(1) skips the mic control recorded earlier.
        assertEquals(
            listOf(
                "changed" to mapOf("inPip" to false, "dismissed" to false),
                "changed" to mapOf("inPip" to false, "dismissed" to true),
            ),
            received.drop(1),
        )
        // Destroying the activity cleans up the engine and disposes MeetingPip; after that the
        // test expects its channel to answer notImplemented.
        screen.destroy()
        assertTrue(dart.invokeNative(pip, "isSupported").notImplemented)
    }

    @Test
    fun nativeTextFieldReportsTypingAndTakesDartValues() {
        // The channel name ends in the view id 3 that is passed to createForDart below.
        val channel = "ir.sylalor.pritavan/text_field_3"
        val screen = start(channel).get()
        val view = screen.flutterEngine!!.platformViewsController.registry.createForDart(
            screen, AppTextFieldFactory.VIEW_TYPE, 3,
            mapOf("text" to "hi", "style" to mapOf("multiline" to false, "enterKeyHint" to "send")),
        )
        val field = view.getView() as EditText
        // Flutter hosts the platform view in its FlutterView.
        screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).let { it as FlutterView }.addView(field, 300, WRAP_CONTENT)
        // Once laid out, the field reports its height in logical pixels: its pixel height divided
        // by the display density.
        idle()
        assertEquals("height" to mapOf("height" to field.height / screen.resources.displayMetrics.density.toDouble()), received.single())

        // Appending to "hi" gives "hi!" with the cursor at 3, sent as revision 1.
        field.append("!")
        idle()
        assertEquals("input" to mapOf("text" to "hi!", "start" to 3, "end" to 3, "revision" to 1), received.last())

        // A value on the current revision is applied and not echoed back.
        dart.invokeNative(channel, "setValue", mapOf("text" to "hello", "start" to 1, "end" to 4, "revision" to 1))
        // setValue carries revision 1, the field's current one, so the text and the 1 to 4
        // selection are applied. received still holds only the height and input events.
        idle()
        assertEquals("hello", field.text.toString())
        assertEquals(listOf(1, 4), listOf(field.selectionStart, field.selectionEnd))
        assertEquals(2, received.size)

        // A stale one is refused and Dart gets the field's value under a new revision.
        dart.invokeNative(channel, "setValue", mapOf("text" to "old", "revision" to 0))
        // Revision 0 is older than the field's, so the text stays unchanged and the field answers
        // with its own value under revision 2.
        idle()
        assertEquals("hello", field.text.toString())
        assertEquals("selection" to mapOf("text" to "hello", "start" to 1, "end" to 4, "revision" to 2), received.last())

        // The send key reaches Dart as an "enter" call without arguments.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()
        assertEquals("enter" to null, received.last())
    }

    @Test
    fun startOnBootFollowsTheSetting() {
        start()
        val pm = app.packageManager
        val boot = ComponentName(app, BootReceiver::class.java)
        val watchdog = ComponentName(app, WatchdogReceiver::class.java)
        // Untouched, the manifest decides.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(boot))
        // While the component state is still the default, the receiver counts as enabled.
        assertEquals(true, appCall("isBootReceiverEnabled"))

        // Turning the setting off disables the boot receiver and also the background service's
        // WatchdogReceiver.
        appCall("setBootReceiverEnabled", mapOf("enabled" to false))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(watchdog))
        assertEquals(false, appCall("isBootReceiverEnabled"))

        // Turning the setting on leaves the watchdog explicitly enabled rather than back at its
        // default.
        appCall("setBootReceiverEnabled", mapOf("enabled" to true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(watchdog))
        assertEquals(true, appCall("isBootReceiverEnabled"))

        // The boot broadcast reaches BootReceiver, which starts the background host, seen here as
        // BackgroundService.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    private companion object {
        const val APP = "ir.sylalor.pritavan/app"
        const val WIDGET = "ir.sylalor.pritavan/chat_widget"
    }
}
