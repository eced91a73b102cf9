/*
 * Keeps a home-screen widget of recent chat rooms, drawn only from one SharedPreferences file.
 * saveRooms, saveLocale and background-message broadcasts write that file and then call refresh.
 * refresh, onUpdate and onAppWidgetOptionsChanged each rebuild RemoteViews with views(), which
 * reads the stored rooms and labels and shows as many rows as the widget height allows. The rows
 * and the root open MainActivity, the live label starts WidgetPttService with the first room's
 * push-to-talk fields, and the assistant button broadcasts back to this provider.
 */
package ir.sylalor.pritavan

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home-screen widget listing recent chats.
 *
 * The Flutter app writes the newest rooms and the visible locale strings into
 * SharedPreferences, then asks Android to redraw this widget.
 */
class ChatHomeWidgetProvider : AppWidgetProvider() {

  companion object {
    private const val TAG = "ChatHomeWidgetProvider"
    /**
     * One preferences file holds both the rooms JSON under ROOMS and the label strings, so label
     * keys share a namespace with the room list.
     */
    private const val PREFS = "pritavan_chat_home_widget"
    private const val ROOMS = "rooms"
    /**
     * These extras are set on the launch intents that action builds, and EXTRA_ROOM_ID also
     * carries the push-to-talk room id to WidgetPttService.
     */
    const val EXTRA_ACTION = "pritavan_widget_action"
    const val EXTRA_ROOM_ID = "pritavan_widget_room_id"

    /** Broadcast carrying a new message to merge into the stored rooms. */
    private const val ACTION_BACKGROUND_MESSAGE =
      "ir.sylalor.pritavan.CHAT_WIDGET_MESSAGE"

    /** Broadcast sent by the assistant button. */
    private const val ACTION_TRIGGER_ASSISTANT =
      "ir.sylalor.pritavan.CHAT_WIDGET_TRIGGER_ASSISTANT"

    /**
     * Has the same value as the size of each view-id array below; saveRooms stores at most this
     * many rooms.
     */
    const val MAX_ROOMS = 5

    /**
     * Worked example for fittingRows: a maximum height of 200 dp gives (200 - 88) / 52 = 2 rows,
     * 300 dp gives 4, and 100 dp gives 0, which is raised to 1.
     */
    private const val CHROME_HEIGHT_DP = 88
    private const val ROW_HEIGHT_DP = 52

    /**
     * The five id arrays are parallel, so index i addresses the row, name, message, time and badge
     * views of slot i.
     */
    private val ROOM_ROWS = intArrayOf(
      R.id.widget_room_1, R.id.widget_room_2, R.id.widget_room_3,
      R.id.widget_room_4, R.id.widget_room_5,
    )

    private val ROOM_NAMES = intArrayOf(
      R.id.widget_room_1_name, R.id.widget_room_2_name, R.id.widget_room_3_name,
      R.id.widget_room_4_name, R.id.widget_room_5_name,
    )

    private val ROOM_MESSAGES = intArrayOf(
      R.id.widget_room_1_message, R.id.widget_room_2_message, R.id.widget_room_3_message,
      R.id.widget_room_4_message, R.id.widget_room_5_message,
    )

    private val ROOM_TIMES = intArrayOf(
      R.id.widget_room_1_time, R.id.widget_room_2_time, R.id.widget_room_3_time,
      R.id.widget_room_4_time, R.id.widget_room_5_time,
    )

    private val ROOM_BADGES = intArrayOf(
      R.id.widget_room_1_badge, R.id.widget_room_2_badge, R.id.widget_room_3_badge,
      R.id.widget_room_4_badge, R.id.widget_room_5_badge,
    )

    /** Enables or disables the widget provider component. */
    fun setEnabled(context: Context, enabled: Boolean) {
      val component = ComponentName(context, ChatHomeWidgetProvider::class.java)
      val desired = if (enabled) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
      } else {
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
      }
      // A component never toggled reports COMPONENT_ENABLED_STATE_DEFAULT, which matches neither
      // target state, so the first call always writes.
      val current = context.packageManager.getComponentEnabledSetting(component)
      if (current == desired) return

      // DONT_KILL_APP keeps the app process running while the state changes.
      context.packageManager.setComponentEnabledSetting(
        component,
        desired,
        PackageManager.DONT_KILL_APP,
      )
      Log.i(TAG, "Widget provider ${if (enabled) "enabled" else "disabled"}")
    }

    /** Stores up to MAX_ROOMS rooms and redraws the widget. */
    fun saveRooms(context: Context, rooms: List<Map<String, Any?>>) {
      val array = JSONArray()
      rooms.take(MAX_ROOMS).forEach { room ->
        array.put(
          JSONObject().apply {
            // Missing map keys fall back to defaults. Stored JSONObject.NULL values keep the key
            // present but read back as a missing time (blank) and null push-to-talk extras.
            put("id", room["id"] ?: "")
            put("name", room["name"] ?: "")
            put("message", room["message"] ?: "")
            put("unread", room["unread"] ?: 0)
            put("time", room["time"] ?: JSONObject.NULL)
            put("pttRoomId", room["pttRoomId"] ?: JSONObject.NULL)
            put("pttCurrentUserId", room["pttCurrentUserId"] ?: JSONObject.NULL)
            put("pttContactId", room["pttContactId"] ?: JSONObject.NULL)
            put("pttAutomation", room["pttAutomation"] ?: false)
          },
        )
      }
      // apply updates the in-memory preferences before writing to disk, so the refresh just after
      // already sees the new list.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(ROOMS, array.toString())
        .apply()
      refresh(context)
    }

    /** Stores the widget labels and redraws the widget. */
    fun saveLocale(context: Context, labels: Map<String, Any?>) {
      val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      // Null values are stored as empty strings. views() reads the keys code, recentChats, live
      // and gappy, and updateFromBackgroundMessage reads newMessage.
      labels.forEach { (key, value) -> editor.putString(key, value?.toString().orEmpty()) }
      editor.apply()
      refresh(context)
    }

    /**
     * Puts the room of a background message first and keeps at most MAX_ROOMS - 1
     * other stored rooms after it. Push-to-talk fields are copied from the room's old
     * entry, or from the first stored room when it had none.
     */
    private fun updateFromBackgroundMessage(context: Context, intent: Intent) {
      // A message without a room id is ignored, and the widget is not redrawn.
      val roomId = intent.getStringExtra("roomId")?.takeIf { it.isNotEmpty() } ?: return
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val old = JSONArray(prefs.getString(ROOMS, "[]") ?: "[]")
      val kept = mutableListOf<JSONObject>()
      var current: JSONObject? = null
      for (index in 0 until old.length()) {
        val room = old.optJSONObject(index) ?: continue
        // If the id appears more than once, the last match becomes current and every copy leaves
        // the kept list.
        if (room.optString("id") == roomId) current = room else kept.add(room)
      }
      // When the room is new, this borrows the push-to-talk fields of whichever room was stored
      // first.
      val previous = current ?: old.optJSONObject(0)
      val latest = JSONObject().apply {
        put("id", roomId)
        put("name", intent.getStringExtra("name")?.takeIf { it.isNotBlank() }
          ?: current?.optString("name")?.takeIf { it.isNotBlank() } ?: "Chat")
        // Blank text falls back to the stored newMessage label, and then to the English default.
        put("message", intent.getStringExtra("message")?.takeIf { it.isNotBlank() }
          ?: prefs.getString("newMessage", "New message"))
        // An existing room's count grows by one, and a room not stored before starts at 1.
        put("unread", (current?.optInt("unread", 0) ?: 0) + 1)
        put("time", intent.getLongExtra("time", System.currentTimeMillis()))
        listOf("pttRoomId", "pttCurrentUserId", "pttContactId", "pttAutomation")
          .forEach { key -> if (previous?.has(key) == true) put(key, previous.opt(key)) }
      }

      val next = JSONArray().put(latest)
      // Example: with stored [A,B,C,D,E], a message for C gives [C,A,B,D,E], and a message for a
      // new room F gives [F,A,B,C,D], so E is dropped.
      kept.take(MAX_ROOMS - 1).forEach { next.put(it) }
      prefs.edit().putString(ROOMS, next.toString()).apply()
      refresh(context)
    }

    fun refresh(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(
        ComponentName(context, ChatHomeWidgetProvider::class.java),
      )
      // When no instance is placed on the home screen, the id array is empty and nothing is drawn.
      ids.forEach { id -> manager.updateAppWidget(id, views(context, heightOf(manager, id))) }
    }

    /**
     * Returns the maximum height in dp, or 0 when the host gave none, which fittingRows turns into
     * two rows.
     */
    private fun heightOf(manager: AppWidgetManager, id: Int): Int =
      manager.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

    /** Number of rows that fit the height; two when the height is unknown. */
    private fun fittingRows(heightDp: Int): Int =
      if (heightDp <= 0) 2 else
        ((heightDp - CHROME_HEIGHT_DP) / ROW_HEIGHT_DP).coerceIn(1, MAX_ROOMS)

    private fun views(context: Context, heightDp: Int): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.chat_home_widget)
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val rtlCodes = setOf("fa", "ar")
      // Only the language codes fa and ar give right-to-left layout, and a missing code counts as
      // en.
      val rtl = if (rtlCodes.contains(prefs.getString("code", "en"))) View.LAYOUT_DIRECTION_RTL
        else View.LAYOUT_DIRECTION_LTR
      views.setInt(R.id.widget_root, "setLayoutDirection", rtl)
      // Each row also gets the direction set explicitly, not only the root.
      ROOM_ROWS.forEach { row -> views.setInt(row, "setLayoutDirection", rtl) }
      views.setTextViewText(R.id.widget_header_title, prefs.getString("recentChats", "Recent chats"))
      views.setTextViewText(R.id.widget_live_label, prefs.getString("live", "LIVE"))
      views.setTextViewText(R.id.widget_gappy_label, prefs.getString("gappy", "Gappy"))

      val rooms = JSONArray(prefs.getString(ROOMS, "[]") ?: "[]")
      val count = fittingRows(heightDp)
      ROOM_ROWS.indices.forEach { index ->
        val room = if (index < count) rooms.optJSONObject(index) else null
        bindRoom(context, views, room, index)
      }

      // With no stored rooms, the push-to-talk intent carries null ids and automation false.
      views.setOnClickPendingIntent(R.id.widget_live_label, pttAction(context, rooms.optJSONObject(0)))
      views.setOnClickPendingIntent(
        R.id.widget_ai_button,
        triggerAction(context),
      )
      // Rows use request codes 0 to 4, and the root, assistant and push-to-talk intents use 102,
      // 103 and 104. These stay distinct, so FLAG_UPDATE_CURRENT never replaces another target's
      // extras.
      views.setOnClickPendingIntent(R.id.widget_root, action(context, "chats", null, 102))
      return views
    }

    private fun bindRoom(
      context: Context,
      views: RemoteViews,
      room: JSONObject?,
      index: Int,
    ) {
      val row = ROOM_ROWS[index]
      val name = ROOM_NAMES[index]
      val message = ROOM_MESSAGES[index]
      val time = ROOM_TIMES[index]
      val badge = ROOM_BADGES[index]

      if (room == null) {
        views.setViewVisibility(row, View.GONE)
        return
      }

      views.setViewVisibility(row, View.VISIBLE)
      views.setTextViewText(name, room.optString("name"))
      views.setTextViewText(message, room.optString("message"))

      // A missing, null or zero time shows an empty label. Otherwise the time is shown as 24-hour
      // hour and minute in the device locale, without a date.
      val timestamp = room.optLong("time", 0L)
      views.setTextViewText(
        time,
        if (timestamp > 0) SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp)) else "",
      )

      val unread = room.optInt("unread", 0)
      // The text is set even when the badge is hidden. A count of 150 is shown as 99+.
      views.setViewVisibility(badge, if (unread > 0) View.VISIBLE else View.GONE)
      views.setTextViewText(badge, if (unread > 99) "99+" else unread.toString())
      // A room without an id opens MainActivity with the room action but no EXTRA_ROOM_ID, because
      // action skips empty ids.
      views.setOnClickPendingIntent(row, action(context, "room", room.optString("id"), index))
    }

    private fun action(
      context: Context,
      type: String,
      roomId: String?,
      requestCode: Int,
    ): PendingIntent {
      val launchIntent = Intent(context, MainActivity::class.java).apply {
        // NEW_TASK is needed when starting an activity from outside one. CLEAR_TOP brings an
        // existing MainActivity to the front instead of stacking another copy.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra(EXTRA_ACTION, type)
        if (!roomId.isNullOrEmpty()) putExtra(EXTRA_ROOM_ID, roomId)
      }
      return PendingIntent.getActivity(
        context,
        requestCode,
        launchIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    /** Toggles push-to-talk in the first room, with the room's stored push-to-talk fields. */
    private fun pttAction(context: Context, room: JSONObject?): PendingIntent {
      val intent = Intent(context, WidgetPttService::class.java).apply {
        action = WidgetPttService.ACTION_TOGGLE
        putExtra(EXTRA_ROOM_ID, room?.opt("pttRoomId") as? String)
        putExtra(WidgetPttService.EXTRA_CURRENT_USER_ID, room?.opt("pttCurrentUserId") as? String)
        putExtra(WidgetPttService.EXTRA_CONTACT_ID, room?.opt("pttContactId") as? String)
        // optBoolean reads a stored NULL or a missing key as false.
        putExtra(WidgetPttService.EXTRA_AUTOMATION, room?.optBoolean("pttAutomation") == true)
      }
      val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      // From Android O on, the service is started as a foreground service, so it must promptly
      // call startForeground.
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PendingIntent.getForegroundService(context, 104, intent, flags)
      } else {
        PendingIntent.getService(context, 104, intent, flags)
      }
    }

    private fun triggerAction(context: Context): PendingIntent {
      // This explicit intent comes back to this provider and is handled by the
      // ACTION_TRIGGER_ASSISTANT branch of onReceive.
      val intent = Intent(context, ChatHomeWidgetProvider::class.java).apply {
        action = ACTION_TRIGGER_ASSISTANT
      }
      return PendingIntent.getBroadcast(
        context,
        103,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // The base class turns the standard widget broadcasts into onUpdate and
    // onAppWidgetOptionsChanged before the custom actions are checked.
    super.onReceive(context, intent)
    when (intent.action) {
      ACTION_BACKGROUND_MESSAGE -> updateFromBackgroundMessage(context, intent)
      // A false return is logged as a missing host. The callback logs separately when it reports
      // that delivery failed.
      ACTION_TRIGGER_ASSISTANT -> if (!HeyGappyTrigger.trigger(context) { ok ->
          if (!ok) Log.w(TAG, "Hey Gappy overlay trigger was not delivered")
        }) Log.w(TAG, "Hey Gappy overlay host is not configured")
    }
  }

  /** Redraws every widget instance from the stored preferences. */
  override fun onUpdate(
    context: Context,
    manager: AppWidgetManager,
    ids: IntArray,
  ) {
    // Does the same work as refresh, but for the ids the system passes in.
    ids.forEach { id ->
      manager.updateAppWidget(id, views(context, heightOf(manager, id)))
    }
  }

  /** Rebuilds the widget for its new maximum height. */
  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    id: Int,
    newOptions: Bundle,
  ) {
    super.onAppWidgetOptionsChanged(context, manager, id, newOptions)
    // Reads the height from the new options directly, because the stored options may not yet hold
    // it.
    manager.updateAppWidget(id, views(context, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)))
  }
}
