/*
 * Robolectric tests of the chat home widget and its push-to-talk service. A widget is created for
 * ChatHomeWidgetProvider, and rooms and labels are pushed over the widget channel as the app's
 * Dart would push them. The rendered RemoteViews are then read back by view id. A
 * DartEntrypoint.main hook answers each push-to-talk toggle with speaking and records its
 * arguments, which lets the tests control whether the service keeps running.
 */
package ir.sylalor.pritavan

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Created once per test; view and text render its current RemoteViews each time they are
     * called.
     */
    private val widget = shadowOf(manager).createWidget(ChatHomeWidgetProvider::class.java, R.layout.chat_home_widget)
    private lateinit var dart: DartExecutor
    /**
     * The answer Dart gives to every toggle; true means the user is still speaking.
     */
    private var speaking = true
    private val toggles = mutableListOf<Any?>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app, or the push-to-talk service's engine: its Dart answers each toggle with [speaking]. */
    private fun startDart() {
        // The same hook serves whichever engine starts, the app's or the push-to-talk service's.
        DartExecutor.DartEntrypoint.main = {
            dart = it
            it.setDartHandler(WIDGET) { call, result ->
                toggles += call.arguments
                result.success(speaking)
            }
        }
    }

    private fun startApp(rooms: List<Map<String, Any?>>, labels: Map<String, Any?> = emptyMap()) {
        startDart()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        dart.invokeNative(WIDGET, "updateLocale", labels)
        dart.invokeNative(WIDGET, "updateRooms", rooms)
    }

    private fun view(id: Int): View = shadowOf(manager).getViewFor(widget).findViewById(id)

    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Rooms are stored as a JSON array under "rooms"; a missing key reads as an empty array.
     */
    private fun storedRooms() =
        JSONArray(app.getSharedPreferences("pritavan_chat_home_widget", Context.MODE_PRIVATE).getString("rooms", "[]"))

    /**
     * A room that carries the push-to-talk fields, with 100 unread and a fixed time.
     */
    private val pttRoom = mapOf(
        "id" to "a", "name" to "Ali", "message" to "hi", "unread" to 100, "time" to 1_700_000_000_000L,
        "pttRoomId" to "pa", "pttCurrentUserId" to "u1", "pttContactId" to "k1", "pttAutomation" to true,
    )

    @Test
    fun widgetShowsTheRoomsThatFitRightToLeftForFarsi() {
        // The height is 88 plus three times 52 dp, and three rows show.
        manager.updateAppWidgetOptions(widget, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 88 + 52 * 3) })
        // 150 unread shows as "99+". Room b has no unread count or time, and c and d have only
        // ids.
        val rooms = listOf(pttRoom + ("unread" to 150), mapOf("id" to "b", "name" to "Bita"), mapOf("id" to "c"), mapOf("id" to "d"))
        // A Farsi locale code turns the widget right to left.
        startApp(rooms, mapOf("code" to "fa", "recentChats" to "گفتگوها", "live" to "زنده"))

        assertEquals(View.LAYOUT_DIRECTION_RTL, view(R.id.widget_root).layoutDirection)
        assertEquals("گفتگوها", text(R.id.widget_header_title))
        assertEquals("زنده", text(R.id.widget_live_label))
        // The assistant label keeps its text when no label is sent for it.
        assertEquals("Gappy", text(R.id.widget_gappy_label))
        assertEquals("Ali", text(R.id.widget_room_1_name))
        assertEquals("99+", text(R.id.widget_room_1_badge))
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(1_700_000_000_000L)), text(R.id.widget_room_1_time))
        // Without an unread count the badge is hidden; without a time the time text is empty.
        assertEquals(View.GONE, view(R.id.widget_room_2_badge).visibility)
        assertEquals("", text(R.id.widget_room_2_time))
        assertEquals(View.VISIBLE, view(R.id.widget_room_3).visibility)
        assertEquals(View.GONE, view(R.id.widget_room_4).visibility)

        // Tapping a row opens MainActivity with action "room" and that room's id, the extras that
        // getInitialWidgetAction reads back.
        view(R.id.widget_room_2).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("room", open.getStringExtra(ChatHomeWidgetProvider.EXTRA_ACTION))
        assertEquals("b", open.getStringExtra(ChatHomeWidgetProvider.EXTRA_ROOM_ID))
    }

    @Test
    fun rowsFitTheHeightAndTheAssistantButtonAsksForTheMicrophone() {
        // No height option is set and no locale code is sent.
        startApp(listOf(pttRoom, pttRoom, pttRoom))
        // Unknown height: two rows, left to right.
        assertEquals(View.VISIBLE, view(R.id.widget_room_2).visibility)
        assertEquals(View.GONE, view(R.id.widget_room_3).visibility)
        assertEquals(View.LAYOUT_DIRECTION_LTR, view(R.id.widget_root).layoutDirection)
        // Too short for a row: one all the same.
        manager.updateAppWidgetOptions(widget, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100) })
        // refresh re-renders the widget with the 100 dp height, which gives one row.
        ChatHomeWidgetProvider.refresh(app)
        assertEquals(View.VISIBLE, view(R.id.widget_room_1).visibility)
        assertEquals(View.GONE, view(R.id.widget_room_2).visibility)

        // The microphone is not granted here, so the button shows a toast and opens the app's
        // details settings.
        view(R.id.widget_ai_button).performClick()
        idle()
        assertEquals(app.getString(R.string.hey_gappy_microphone_required), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun backgroundMessagePutsItsRoomFirst() {
        startApp(listOf(mapOf("id" to "b", "name" to "Bita", "unread" to 3), pttRoom))
        // Room a moves to the front. Its unread count, name and push-to-talk fields are kept, and
        // only its message is replaced.
        dart.invokeNative(BACKGROUND, "updateMessage", mapOf("roomId" to "a", "message" to "again", "time" to 5))
        idle()
        val first = storedRooms().getJSONObject(0)
        assertEquals("a", first.getString("id"))
        assertEquals(100, first.getInt("unread"))
        assertEquals("Ali", first.getString("name"))
        assertEquals("pa", first.getString("pttRoomId"))
        assertEquals(true, first.getBoolean("pttAutomation"))
        assertEquals("b", storedRooms().getJSONObject(1).getString("id"))
        assertEquals("again", text(R.id.widget_room_1_message))

        // A room not stored yet starts at one unread and borrows the first room's push-to-talk fields.
        dart.invokeNative(BACKGROUND, "updateMessage", mapOf("roomId" to "n", "name" to " ", "message" to ""))
        // The blank name and empty message fall back to "Chat" and "New message", and unread
        // starts at 1. pttRoomId is taken from room a, which was first at that point, and the
        // missing time is stored as 0.
        idle()
        val added = storedRooms().getJSONObject(0)
        assertEquals(listOf("n", "Chat", "New message", 1, "pa", 0L), listOf(added["id"], added["name"], added["message"], added["unread"], added["pttRoomId"], added.getLong("time")))
        // The background channel answers unknown methods with notImplemented.
        assertTrue(dart.invokeNative(BACKGROUND, "other").notImplemented)

        // The provider merges such a broadcast too, and keeps the other rooms.
        ChatHomeWidgetProvider().onReceive(app, Intent(ChatHomeWidgetMessageReceiver.ACTION_BACKGROUND_MESSAGE).putExtra("roomId", "b"))
        // Room b moves to the front, and n and a keep their order behind it.
        val ids = storedRooms().let { rooms -> List(rooms.length()) { rooms.getJSONObject(it).getString("id") } }
        assertEquals(listOf("b", "n", "a"), ids)
    }

    @Test
    fun pushToTalkFromTheWidget() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startApp(listOf(pttRoom))
        // Tapping the live label starts WidgetPttService with ACTION_TOGGLE.
        view(R.id.widget_live_label).performClick()
        val toggle = shadowOf(app).nextStartedService
        assertEquals(WidgetPttService.ACTION_TOGGLE, toggle.action)

        val service = Robolectric.buildService(WidgetPttService::class.java, toggle).create().startCommand(0, 1).get()
        idle()
        // The room's push-to-talk fields reach Dart under new names: pttRoomId as roomId,
        // pttCurrentUserId as currentUserId, pttContactId as contactId and pttAutomation as
        // isAutomationBot.
        assertEquals(mapOf("roomId" to "pa", "currentUserId" to "u1", "contactId" to "k1", "isAutomationBot" to true), toggles.last())
        // The speaking notification has id 7421 and a single stop action.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7421)
        assertEquals(app.getString(R.string.widget_ptt_notification_title_speaking), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.widget_ptt_notification_stop), notification.actions.single().title)

        // Stop asks Dart again; not speaking, the service ends a second later, unless a new tap
        // comes first and takes the foreground back.
        speaking = false
        // The stop intent is the one saved in that action's PendingIntent.
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        idle()
        speaking = true
        // This tap is answered with speaking true and comes before the one-second end, so the
        // service keeps running and stays in the foreground.
        service.onStartCommand(toggle, 0, 3)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertFalse(shadowOf(service).isForegroundStopped)
        speaking = false
        service.onStartCommand(stop, 0, 4)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Four toggles reached Dart: start, stop, tap and stop. After the second stop the service
        // ends itself.
        assertEquals(4, toggles.size)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Without a room id the service stops at once.
        val empty = Robolectric.buildService(WidgetPttService::class.java, Intent(WidgetPttService.ACTION_TOGGLE)).create().startCommand(0, 1)
        assertTrue(shadowOf(empty.get()).isStoppedBySelf)
    }

    @Test
    fun pushToTalkWaitsForDartsHandler() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The hook sets no handler, so the first toggle has nowhere to go.
        DartExecutor.DartEntrypoint.main = { dart = it }
        val toggle = Intent(WidgetPttService.ACTION_TOGGLE).putExtra(ChatHomeWidgetProvider.EXTRA_ROOM_ID, "pa")
        val service = Robolectric.buildService(WidgetPttService::class.java, toggle).create().startCommand(0, 1).get()
        idle()
        // Dart sets its handler late; the toggle is tried again every half second.
        dart.setDartHandler(WIDGET) { call, result -> toggles += call.arguments; result.success(true) }
        // One retry after 500 ms reaches the handler, and the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals("pa", (toggles.single() as Map<*, *>)["roomId"])
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    private companion object {
        const val WIDGET = "ir.sylalor.pritavan/chat_widget"
        /**
         * The channel for updateMessage, which merges a single message into the stored rooms.
         */
        const val BACKGROUND = "ir.sylalor.pritavan/chat_widget_background"
    }
}
