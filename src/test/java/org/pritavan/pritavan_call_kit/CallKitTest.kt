/*
 * Drives the call kit end to end under Robolectric with a locked keyguard, and plays the Dart side
 * through the stub DartExecutor. Each test starts MainActivity, whose Dart entry records the kit's
 * calls in actions, then rings through showIncomingCall. It then works the resulting notification,
 * its PendingIntents and the incoming-call screen. Calls from Dart into the kit run at once, but
 * the kit's calls into Dart are posted to the main looper, so the helpers idle before assertions.
 * Later tests close the app or register a headless handle to see actions kept on disk or handed to
 * CallActionService.
 */
package org.pritavan.pritavan_call_kit

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.view.FlutterCallbackInformation
import ir.sylalor.pritavan.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallKitTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val alarms = app.getSystemService(AlarmManager::class.java)
    /**
     * Arguments of each call the kit makes to Dart on CHANNEL, in arrival order; it is never
     * cleared within a test, so later checks use last(), single() or drop().
     */
    private val actions = mutableListOf<Map<*, *>>()
    /**
     * Set by the entry in startApp once the posted Dart main runs; every startApp replaces it with
     * the new engine's executor.
     */
    private lateinit var dart: DartExecutor
    private var appScreen: ActivityController<MainActivity>? = null

    /**
     * Base arguments for showIncomingCall: ring() overrides id and callerName, timeoutMs is the 30
     * s the alarm check expects, and the label and missed-call strings are what the screen and
     * notices are compared with.
     */
    private val call = mapOf(
        "id" to "c1", "callerName" to "sara", "roomId" to "r1", "isE2ee" to true, "timeoutMs" to 30_000,
        "label" to "Call from", "missedTitle" to "Missed call", "missedFrom" to "Missed call from",
    )

    /**
     * Every test starts locked; one test unlocks later to check that the screen then closes
     * itself.
     */
    @Before
    fun lockDevice() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    /**
     * Runs the tasks already due on the main looper without moving the clock; the stub executor
     * delivers the kit's calls to Dart there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app; its Dart side records the actions the kit sends. */
    private fun startApp() {
        // Every FlutterActivity engine runs this default entry, posted to the main looper, so the
        // idle() below is needed before dart is set.
        DartExecutor.DartEntrypoint.main = {
            dart = it
            it.setDartHandler(CHANNEL) { call, result -> actions += call.arguments as Map<*, *>; result.success(null) }
        }
        appScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Destroying the activity destroys its engine, which clears the stub executor's handlers, so
     * the kit's later calls to Dart come back not implemented.
     */
    private fun closeApp() = appScreen!!.pause().stop().destroy()

    private fun ring(id: String = "c1", caller: String = "sara"): Notification {
        // invokeNative runs the kit's handler at once, so answered already shows whether a reply
        // came; the notification is looked up by the hash code of the call id.
        assertTrue(dart.invokeNative(CHANNEL, "showIncomingCall", call + mapOf("id" to id, "callerName" to caller)).answered)
        return shadowOf(notifications).getNotification(id.hashCode())
    }

    private fun screen(intent: Intent) = Robolectric.buildActivity(PritavanIncomingCallActivity::class.java, intent).setup()

    /**
     * Delivers a notification action or alarm, then idles so whatever it queued on the main looper
     * runs before the test asserts.
     */
    private fun send(pending: android.app.PendingIntent) {
        pending.send()
        idle()
    }

    private fun action(type: String) = mapOf("type" to type, "id" to "c1", "roomId" to "r1", "isE2ee" to true)

    @Test
    fun ringScreenAnswersAndOpensTheApp() {
        startApp()
        val shown = screen(shadowOf(ring().fullScreenIntent).savedIntent).get()
        assertEquals("Call from", shown.findViewById<TextView>(R.id.pritavan_call_label).text.toString())
        assertEquals("sara", shown.findViewById<TextView>(R.id.pritavan_call_caller).text.toString())
        // The avatar is the first letter of the caller name in upper case, so a lower-case name
        // gives its capital, here and on the rebound screen below.
        assertEquals("S", shown.findViewById<TextView>(R.id.pritavan_call_avatar).text.toString())

        shown.findViewById<TextView>(R.id.pritavan_call_answer).performClick()
        idle()
        assertEquals(listOf(action("accepted")), actions)
        assertTrue(shown.isFinishing)
        assertNull(shadowOf(notifications).getNotification("c1".hashCode()))
        // With no alarm left, answering must also have cancelled the ring's timeout alarm.
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        val launch = shadowOf(shown).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("c1", launch.getStringExtra("pritavan_call_id"))
    }

    @Test
    fun ringScreenDeclinesResolvesAutoActionsRebindsAndClosesWhenUnlocked() {
        startApp()
        val ring = ring()
        val shown = screen(shadowOf(ring.fullScreenIntent).savedIntent)
        // A second call rebinds the screen.
        shown.newIntent(Intent(app, PritavanIncomingCallActivity::class.java).putExtra("id", "c2").putExtra("callerName", "omid"))
        assertEquals("omid", shown.get().findViewById<TextView>(R.id.pritavan_call_caller).text.toString())
        assertEquals("O", shown.get().findViewById<TextView>(R.id.pritavan_call_avatar).text.toString())
        shown.get().findViewById<TextView>(R.id.pritavan_call_decline).performClick()
        idle()
        assertEquals("declined", actions.single()["type"])
        assertEquals("c2", actions.single()["id"])

        // The notification's Answer resolves the call without the screen.
        val answer = screen(shadowOf(ring.actions[1].actionIntent).savedIntent).get()
        idle()
        assertEquals(action("accepted"), actions.last())
        assertTrue(answer.isFinishing)
        assertNotNull(shadowOf(answer).nextStartedActivity)

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        val unlocked = screen(shadowOf(ring.fullScreenIntent).savedIntent).get()
        assertTrue(unlocked.isFinishing)
    }

    @Test
    fun ringTimeoutEndsInAMissedCallNotification() {
        startApp()
        val ring = ring()
        val alarm = shadowOf(alarms).nextScheduledAlarm!!
        // The alarm is due exactly timeoutMs, 30_000 ms, after the ring, because nothing advances
        // the clock in between.
        assertEquals(30_000L, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime())
        val shown = screen(shadowOf(ring.fullScreenIntent).savedIntent).get()
        // Firing the alarm's PendingIntent plays the timeout without waiting 30 s.
        send(alarm.operation!!)

        assertEquals(listOf(action("timedOut")), actions)
        assertTrue(shown.isFinishing)
        assertNull(shadowOf(notifications).getNotification("c1".hashCode()))
        val missed = shadowOf(notifications).allNotifications.single()
        assertEquals("pritavan_missed_calls", missed.channelId)
        assertNotNull(notifications.getNotificationChannel("pritavan_missed_calls"))
        // The title is missedFrom joined to the caller name by a space.
        assertEquals("Missed call from sara", missed.extras.getString(Notification.EXTRA_TITLE))
        // A repeated timeout posts nothing more.
        notifications.cancelAll()
        MissedCalls.show(app, "c1", "sara")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun declineFromTheNotificationGoesThroughTheReceiver() {
        startApp()
        send(ring().actions[0].actionIntent)
        assertEquals(listOf(action("declined")), actions)
        assertNull(shadowOf(notifications).getNotification("c1".hashCode()))
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        // Forgotten: a later show falls back to the name it is given and the plain title.
        MissedCalls.show(app, "c1", "x")
        assertEquals("Missed call", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun eachCallKeepsItsOwnIntentsAndEndAllCallsTakesDownEveryRing() {
        startApp()
        // This first call times out and leaves one timedOut action and one missed-call notice,
        // which is why the checks below drop the first action and expect a single notification at
        // the end.
        ring()
        send(shadowOf(alarms).nextScheduledAlarm!!.operation!!)
        // The hash codes of these ids differ by one.
        val callers = mapOf("call-41" to "omid", "call-42" to "nika")
        val rings = callers.map { (id, caller) -> ring(id, caller) }
        val shown = rings.map { screen(shadowOf(it.fullScreenIntent).savedIntent).get() }
        assertEquals(callers.values.toList(), shown.map { it.findViewById<TextView>(R.id.pritavan_call_caller).text.toString() })
        // Each Answer must report its own call's id; had the two calls' intents replaced each
        // other, both would report the same id.
        rings.forEach { screen(shadowOf(it.actions[1].actionIntent).savedIntent) }
        assertEquals(callers.keys.map { "accepted" to it }, actions.drop(1).map { it["type"] to it["id"] })

        val again = callers.map { (id, caller) -> screen(shadowOf(ring(id, caller).fullScreenIntent).savedIntent).get() }
        // One call from Dart ends both rings: both screens finish, both timeout alarms go, and
        // both ring notifications are cancelled.
        dart.invokeNative(CHANNEL, "endAllCalls")
        assertTrue(again.all { it.isFinishing })
        assertTrue(shadowOf(alarms).scheduledAlarms.isEmpty())
        // Only the earlier timed-out call's missed-call notice is left.
        assertEquals("pritavan_missed_calls", shadowOf(notifications).allNotifications.single().channelId)
    }

    @Test
    fun actionsWaitOnDiskWhileNoEngineListens() {
        startApp()
        val ring = ring()
        closeApp()
        // With the engine gone, neither this decline nor the accept emitted next can reach Dart,
        // so both are expected to be stored.
        send(ring.actions[0].actionIntent)
        PendingActions.emit(app, action("accepted"))
        // No headless handler was registered, so nothing was woken.
        assertNull(shadowOf(app).nextStartedService)
        // Moves the clock 90 s; both actions were stored at the same moment, so only their type
        // can explain why one expires and the other stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))

        startApp()
        // The decline is older than 60 s; the accept is within its 150 s.
        assertEquals(listOf(action("accepted")), dart.invokeNative(CHANNEL, "takePendingActions").value)
        // Taking empties the store, so a second take returns an empty list.
        assertEquals(emptyList<Any>(), dart.invokeNative(CHANNEL, "takePendingActions").value)
        // Stored actions are handed over only when Dart asks; the restarted app's handler received
        // none.
        assertTrue(actions.isEmpty())
    }

    /** Registers the headless handler; its Dart says ready, then reports each action as [sent]. */
    private fun registerHandler(handle: Long, sent: Boolean?, handled: MutableList<Map<*, *>>) {
        // The handle is registered with FlutterCallbackInformation before the kit learns it, so
        // the service can find the entry; with sent null the headless Dart never reports back.
        FlutterCallbackInformation.register(handle) { headless ->
            headless.setDartHandler(BACKGROUND) { call, result ->
                handled += call.arguments as Map<*, *>
                result.success(null)
                if (sent != null) headless.invokeNative(BACKGROUND, "handled", mapOf("id" to "c1", "sent" to sent))
            }
            headless.invokeNative(BACKGROUND, "ready")
        }
        dart.invokeNative(CHANNEL, "registerActionHandler", mapOf("handle" to handle))
    }

    private fun declineWithoutApp(): CallActionService {
        val ring = ring()
        closeApp()
        send(ring.actions[0].actionIntent)
        // Robolectric records a started service without running it, so the test builds the service
        // from the recorded intent and runs onCreate and onStartCommand itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(CallActionService::class.java.name, start.component!!.className)
        return Robolectric.buildService(CallActionService::class.java, start).create().startCommand(0, 1).get()
    }

    @Test
    fun headlessHandlerSendsTheDeclineAndForgetsIt() {
        startApp()
        val handled = mutableListOf<Map<*, *>>()
        registerHandler(41L, sent = true, handled)
        val service = declineWithoutApp()
        // Lets the headless entry and its reply, both posted to the main looper, run before the
        // checks.
        idle()
        assertEquals(listOf(action("declined")), handled)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(PendingActions.take(app).isEmpty())
    }

    @Test
    fun headlessHandlerKeepsUnsentActionsAndGivesUp() {
        startApp()
        val handled = mutableListOf<Map<*, *>>()
        registerHandler(42L, sent = false, handled)
        // With sent false the service still stops itself, but the decline stays on disk for the
        // app to take later.
        assertTrue(shadowOf(declineWithoutApp()).run { idle(); isStoppedBySelf })
        assertEquals(listOf(action("declined")), PendingActions.take(app))

        // A fresh app is needed for the next ring, since declineWithoutApp closed the previous
        // one.
        startApp()
        registerHandler(43L, sent = null, handled)
        val silent = declineWithoutApp()
        // The service gives up after 20 s without a report: it is still running at 19 s and
        // stopped one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertFalse(shadowOf(silent).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(silent).isStoppedBySelf)
    }

    @Test
    fun staleHandlerHandleIsDropped() {
        startApp()
        // This handle was never passed to FlutterCallbackInformation.register, so the service
        // finds no entry for it.
        dart.invokeNative(CHANNEL, "registerActionHandler", mapOf("handle" to 404L))
        val service = declineWithoutApp()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The unusable handle is cleared to 0 rather than kept for the next decline.
        assertEquals(0L, CallActionService.callbackHandle(app))
        // With no handle left, a later decline wakes nothing.
        assertFalse(CallActionService.dispatch(app, action("declined")))
    }

    private companion object {
        const val CHANNEL = "pritavan_call_kit"
        const val BACKGROUND = "pritavan_call_kit/background"
    }
}
