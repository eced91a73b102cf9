/*
 * Guards one event stream for the event channel and the receiver that feeds it. Each start returns
 * a fresh token, and each stop bumps the token again, so callbacks still holding an older token
 * fail isActive and have their emits dropped. For example, start returns 1, stop makes the token
 * 2, and emit(1, …) then sends nothing. The stored receiver is handed out and cleared once by
 * unregisterReceiver.
 */
package it.ixriro.phone_state.handler

import io.flutter.plugin.common.EventChannel

class PhoneStateStreamLifecycle<T> {
    private var eventSink: EventChannel.EventSink? = null
    private var active = false
    private var token = 0L
    private var receiver: T? = null

    @Synchronized
    fun start(events: EventChannel.EventSink): Long {
        active = true
        eventSink = events
        return ++token
    }

    @Synchronized
    fun stop() {
        active = false
        eventSink = null
        token++
    }

    @Synchronized
    fun isActive(expectedToken: Long): Boolean =
        active && token == expectedToken

    @Synchronized
    fun registerReceiver(receiver: T) {
        this.receiver = receiver
    }

    fun emit(expectedToken: Long, event: Map<String, Any?>) {
        val events = synchronized(this) {
            if (active && token == expectedToken) eventSink else null
        }
        // The sink is read under the lock but success is called outside it.
        events?.success(event)
    }

    fun unregisterReceiver(unregister: (T) -> Unit) {
        val current = synchronized(this) {
            // With no stored receiver, the method returns before unregister is called.
            val value = receiver ?: return
            receiver = null
            value
        }
        // A receiver that is no longer registered throws; ignore it.
        try {
            unregister(current)
        } catch (e: IllegalArgumentException) {
        }
    }
}
