/*
 * Robolectric tests of the floating assistant overlay, the orb's animation and the trigger that
 * restarts the background host. Before each test the microphone permission is granted and
 * MainActivity is started, so the DartEntrypoint.main hook captures the app engine's executor for
 * appCall. Trigger messages arrive either over the background service plugin's servicePipe or on
 * the background engine's channel. In both cases they are stored as JSON text in triggers.
 */
package ir.sylalor.pritavan

import android.Manifest
import android.app.Activity
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import id.flutter.flutter_background_service.BackgroundService
import id.flutter.flutter_background_service.Config
import id.flutter.flutter_background_service.FlutterBackgroundServicePlugin
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartExecutor
    private val triggers = mutableListOf<String>()
    /**
     * Held in a field so closePipe removes the same listener; servicePipe is reached through the
     * plugin class and would otherwise keep the listener for later tests.
     */
    private val pipeListener: (JSONObject) -> Unit = { triggers += it.toString() }

    @Before
    fun grantMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        DartExecutor.DartEntrypoint.main = { dart = it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun closePipe() {
        FlutterBackgroundServicePlugin.servicePipe.removeListener(pipeListener)
    }

    /**
     * Advances the test clock by millis and runs whatever falls due; with 0 only tasks that are
     * already due run.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun appCall(method: String) = dart.invokeNative("ir.sylalor.pritavan/app", method).value

    /**
     * Only windows of the application-overlay type are counted.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** A touch [x] pixels right of the window's left edge, in screen coordinates as the system gives them. */
    private fun touch(view: View, action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        // The window's on-screen origin is added, so x is relative to the window's left edge and y
        // is fixed 10 px below its top.
        val window = IntArray(2).also(view::getLocationOnScreen)
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, window[0] + x, window[1] + 10f, 0))
    }

    @Test
    fun floatingOrbDragsTapsAndDims() {
        // With overlays allowed the service adds its window; without that permission it stops
        // itself, as a later test shows.
        ShadowSettings.setCanDrawOverlays(true)
        // Frames follow the test clock instead of moving it.
        ShadowChoreographer.setPaused(true)
        FlutterBackgroundServicePlugin.servicePipe.addListener(pipeListener)
        appCall("startFloatingAssistant")
        val service = Robolectric.buildService(FloatingAssistantService::class.java, shadowOf(app).nextStartedService).create()
        val overlay = overlays().single()
        val params = overlay.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(100, 100), listOf(params.x, params.y))
        val orb = (overlay as android.view.ViewGroup).getChildAt(0)
        assertTrue(orb is AssistantOrbView)
        // The orb's width is sizeFor applied to 56 dp converted to pixels, and the window starts
        // at 100, 100.
        assertEquals(AssistantOrbView.sizeFor(56 * app.resources.displayMetrics.density), orb.layoutParams.width)
        idle(100)

        // A move past the touch slop drags the window.
        touch(overlay, MotionEvent.ACTION_DOWN, 10f)
        // A move 40 px from the down point is past the slop, so x goes from 100 to 140 and no
        // trigger fires.
        touch(overlay, MotionEvent.ACTION_MOVE, 50f)
        touch(overlay, MotionEvent.ACTION_UP, 50f)
        assertEquals(140, params.x)
        assertTrue(triggers.isEmpty())
        // A tap on the orb triggers Hey Gappy.
        touch(overlay, MotionEvent.ACTION_DOWN, 10f)
        // A 2 px movement stays within the slop, so this counts as a tap; it sends triggerHeyGappy
        // with inApp false over the pipe.
        touch(overlay, MotionEvent.ACTION_UP, 12f)
        assertEquals(listOf("""{"method":"triggerHeyGappy","args":{"inApp":false}}"""), triggers)

        // 4.9 s after the tap the overlay is still opaque; by 5.4 s it has dimmed to 0.4.
        idle(1000)
        idle(3_900)
        assertEquals(1f, overlay.alpha)
        idle(500)
        assertEquals(0.4f, overlay.alpha, 0.001f)

        appCall("stopFloatingAssistant")
        assertEquals(FloatingAssistantService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun orbCurrentsDriftOnWithoutASnapBetweenTurns() {
        ShadowChoreographer.setPaused(true)
        val orb = AssistantOrbView(app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(orb)
        orb.layout(0, 0, 200, 200)
        // The last move of each frame places the second current.
        val moves = mutableListOf<Pair<Float, Float>>()
        val canvas = object : Canvas() {
            override fun translate(dx: Float, dy: Float) { moves += dx to dy }
        }
        // 600 frames of 16 ms make 9.6 s; no two neighbouring offsets may be more than 0.05 px
        // apart.
        val currents = List(600) {
            idle(16)
            orb.draw(canvas)
            moves.last()
        }
        // 600 frames of 16 ms cross the end of the 9 s turn; each frame moves the current a little.
        assertFalse(currents.zipWithNext().any { (a, b) -> Math.hypot((b.first - a.first).toDouble(), (b.second - a.second).toDouble()) > 0.05 })
    }

    @Test
    fun floatingAssistantStopsWithoutTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without the overlay permission the service stops itself during create and adds no
        // window.
        val service = Robolectric.buildService(FloatingAssistantService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun heyGappyRestartsTheHostAndDeliversOnceItListens() {
        // Never configured: nothing to restart.
        assertEquals(false, appCall("triggerHeyGappy"))

        // Handle 7 is stored as the background entry point, and registering 7 gives it a callback.
        // When the background engine starts, it records each call on BackgroundService.CHANNEL and
        // then calls listen.
        Config(app).setBackgroundHandle(7L)
        FlutterCallbackInformation.register(7L) { background ->
            background.setDartHandler(BackgroundService.CHANNEL) { call, result ->
                triggers += call.arguments as String
                result.success(null)
            }
            background.invokeNative(BackgroundService.CHANNEL, "listen")
        }
        // The trigger reports true and first stops the host; the restart shows up once 150 ms have
        // passed.
        assertEquals(true, appCall("triggerHeyGappy"))
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        idle(150)
        // Starting the host runs callback 7, which calls listen; within 300 ms the queued trigger
        // arrives with inApp true.
        val host = Robolectric.buildService(BackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle(300)
        assertEquals(listOf("""{"method":"triggerHeyGappy","args":{"inApp":true}}"""), triggers)

        // While the host listens the trigger goes straight through.
        assertEquals(true, appCall("triggerHeyGappy"))
        // The host is already listening, so no restart is needed and the second trigger arrives at
        // once.
        idle()
        assertEquals(2, triggers.size)
        host.destroy()
    }

    @Test
    fun heyGappyGivesUpWhenTheHostNeverListens() {
        // Handle 8 has no registered callback, so the host never listens.
        Config(app).setBackgroundHandle(8L)
        var delivered: Boolean? = null
        // The trigger still returns true, but its callback gets false only when the wait runs out:
        // not yet at 7.9 s, and by 8.1 s.
        assertTrue(HeyGappyTrigger.trigger(app) { delivered = it })
        idle(7_900)
        assertNull(delivered)
        idle(200)
        assertEquals(false, delivered)
    }
}
