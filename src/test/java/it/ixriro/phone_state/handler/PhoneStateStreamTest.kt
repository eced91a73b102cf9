/*
 * Checks a stream lifecycle that gives each start a token so only the newest listener gets events.
 * It also checks the permission rule for the first event and that a receiver is unregistered only
 * once. JUnit builds a fresh instance for every test method, so each test gets its own lifecycle.
 */
package it.ixriro.phone_state.handler

import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneStateStreamTest {
    private val lifecycle = PhoneStateStreamLifecycle<String>()
    private val events = mutableListOf<Any?>()
    private val sink = object : EventChannel.EventSink {
        override fun success(event: Any?) {
            events += event
        }
    }

    @Test
    fun eventsReachOnlyTheCurrentListener() {
        // Both starts use the same sink, yet the test expects the second start to retire the first
        // token, so the RINGING emit is dropped.
        val stale = lifecycle.start(sink)
        val current = lifecycle.start(sink)
        lifecycle.emit(stale, mapOf("state" to "RINGING"))
        lifecycle.emit(current, mapOf("state" to "IDLE"))
        assertEquals(listOf(mapOf("state" to "IDLE")), events)
        assertFalse(lifecycle.isActive(stale))
        assertTrue(lifecycle.isActive(current))

        lifecycle.stop()
        lifecycle.emit(current, mapOf("state" to "OFFHOOK"))
        // Still one event: after stop even the newest token is inactive and its emit is discarded.
        assertEquals(1, events.size)
        assertFalse(lifecycle.isActive(current))
        // The first event needs phone-state access alone.
        assertTrue(PhoneStatePermissions(hasReadPhoneState = true, hasReadCallLog = false).canEmitInitialState)
        assertFalse(PhoneStatePermissions(hasReadPhoneState = false, hasReadCallLog = true).canEmitInitialState)
    }

    @Test
    fun receiverIsUnregisteredOnce() {
        val unregistered = mutableListOf<String>()
        lifecycle.registerReceiver("calls")
        lifecycle.unregisterReceiver { unregistered += it }
        lifecycle.unregisterReceiver { unregistered += it }
        assertEquals(listOf("calls"), unregistered)
        // One the system no longer knows is let go quietly.
        lifecycle.registerReceiver("gone")
        // There is no assertion here: the test passes only if the exception thrown by the callback
        // does not escape unregisterReceiver.
        lifecycle.unregisterReceiver { throw IllegalArgumentException("not registered") }
    }
}
