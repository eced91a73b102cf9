/*
 * Runs a foreground service that, when overlay permission is granted, shows a draggable orb in a
 * system overlay window and fades it between full and dimmed opacity. onCreate posts the
 * foreground notification, then showOverlay builds the window and installs one touch listener that
 * either moves the window by rewriting its layout params or, on a tap inside the orb, calls
 * HeyGappyTrigger. Touch down, touch up and the click handler all call resetIdleTimer, which
 * restores full opacity and drifting and schedules idleRunnable to dim the orb after the timeout.
 * onDestroy clears pending callbacks and the animator before removing the window.
 */
package ir.sylalor.pritavan

import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout

import androidx.core.app.NotificationCompat

import kotlin.math.abs

class FloatingAssistantService : Service() {
    private var windowManager: WindowManager? = null
    private var overlayView: View? = null
    private var orbView: AssistantOrbView? = null
    private var params: WindowManager.LayoutParams? = null
    /**
     * Zero until onCreate reads the platform's scaled slop; a press becomes a drag only once
     * movement on either axis exceeds it.
     */
    private var touchSlop = 0
    /**
     * Bound to the main looper so the idle dimming and the alpha animation run on the UI thread
     * that owns the overlay view.
     */
    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so a new fade can cancel the running one; otherwise two animators would write alpha at
     * the same time.
     */
    private var opacityAnimator: ValueAnimator? = null

    /**
     * Fires IDLE_TIMEOUT ms after the last reset, dimming the orb to IDLE_ALPHA and stopping its
     * drift.
     */
    private val idleRunnable = Runnable {
        updateOpacity(IDLE_ALPHA)
        orbView?.setDrifting(false)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system will not recreate this service after killing it; it comes back only if
        // something starts it again.
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        createNotificationChannel()
        // Foreground status is entered before the permission check, so the notification is posted
        // even when the service then stops at once.
        startForeground(NOTIFICATION_ID, createNotification())
        if (Settings.canDrawOverlays(this)) {
            showOverlay()
        } else {
            stopSelf()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.floating_assistant_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.floating_assistant_notification_title))
            .setContentText(getString(R.string.floating_assistant_notification_body))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun showOverlay() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Simple layout with the drifting orb
        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val orb = AssistantOrbView(this)
        orbView = orb
        // The 56 dp base is converted to pixels before sizing, e.g. density 2.0 passes 112 px to
        // sizeFor.
        val size = AssistantOrbView.sizeFor(56 * resources.displayMetrics.density)
        val layoutParams = LinearLayout.LayoutParams(size, size)
        linearLayout.addView(orb, layoutParams)

        overlayView = linearLayout

        val layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            // Overlay windows before API 26 use the older phone window type.
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // WRAP_CONTENT makes the window exactly as large as the orb's layout, so only the orb's
        // area intercepts touches.
        params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // Top-start gravity makes x and y pixel offsets from the top-left corner, which the
            // drag arithmetic below depends on.
            gravity = Gravity.TOP or Gravity.START
            x = 100
            y = 100
        }

        // If the window cannot be added, the view fields are cleared so updateOpacity does nothing
        // and onDestroy does not try to remove a view that was never attached.
        try {
            windowManager?.addView(overlayView, params!!)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to add the overlay view. Stopping service.", e)
            overlayView = null
            orbView = null
            stopSelf()
            return
        }

        // Per-gesture state captured by the listener; touch down resets it, so a gesture that ends
        // without ACTION_UP leaves nothing behind.
        var initialX = 0
        var initialY = 0
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isDragging = false

        linearLayout.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    resetIdleTimer() // touch wakes the buddy up
                    // Permission can be withdrawn while the orb is visible; stopping here lets
                    // onDestroy remove the window.
                    stopIfPermissionRevoked()
                    // Drags are measured from this window origin and raw finger position, e.g.
                    // window x 100 and finger rawX 300 moving to 340 gives deltaX 40 and, once
                    // past the slop, a new x of 140.
                    initialX = params?.x ?: 0
                    initialY = params?.y ?: 0
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - initialTouchX
                    val deltaY = event.rawY - initialTouchY

                    if (!isDragging) {
                        // Once set, dragging stays true for the rest of the gesture, so slight
                        // movement afterwards cannot turn it back into a tap.
                        if (abs(deltaX) > touchSlop || abs(deltaY) > touchSlop) {
                            isDragging = true
                        }
                    }

                    if (isDragging) {
                        params?.x = initialX + deltaX.toInt()
                        params?.y = initialY + deltaY.toInt()
                        windowManager?.updateViewLayout(overlayView, params)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    resetIdleTimer()
                    // A gesture counts as a tap only if it never passed the slop.
                    if (!isDragging) {
                        // Manual hit testing on the Linear Layout to determine which view was clicked
                        // because coordinates in event are relative to the screen, not the LinearLayout.
                        val location = IntArray(2)
                        linearLayout.getLocationOnScreen(location)
                        // Child bounds are relative to the layout, so raw screen coordinates are
                        // shifted by the layout's screen position before comparing.
                        val touchX = event.rawX - location[0]
                        val touchY = event.rawY - location[1]
                        
                        var clickedChild: View? = null
                        for (i in 0 until linearLayout.childCount) {
                            val child = linearLayout.getChildAt(i)
                            if (touchX >= child.left && touchX <= child.right &&
                                touchY >= child.top && touchY <= child.bottom) {
                                clickedChild = child
                                break
                            }
                        }
                        
                        // Only a tap inside the orb's bounds triggers; a tap elsewhere in the
                        // layout is ignored.
                        if (clickedChild == orb) {
                            onHeyGappyClicked()
                        }
                    }
                    true
                }
                else -> false
            }
        }

        // Start the idle timer
        resetIdleTimer()
    }
    
    private fun resetIdleTimer() {
        // Removing the pending runnable first keeps exactly one dimming scheduled, so each touch
        // restarts the full countdown.
        idleHandler.removeCallbacks(idleRunnable)
        updateOpacity(ACTIVE_ALPHA)
        // The orb resumes its graceful drifting
        orbView?.setDrifting(true)
        idleHandler.postDelayed(idleRunnable, IDLE_TIMEOUT)
    }

    private fun updateOpacity(targetAlpha: Float) {
        val view = overlayView ?: return
        // Skipping a fade that is already at its target avoids restarting the animator on every
        // touch.
        if (view.alpha == targetAlpha) return
        opacityAnimator?.cancel()

        // Starting from the current alpha lets an interrupted fade continue smoothly, e.g. a dim
        // cut off at 0.7 returns from 0.7 to 1.0 over 300 ms.
        val animator = ValueAnimator.ofFloat(view.alpha, targetAlpha).apply {
            duration = 300L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                view.alpha = animation.animatedValue as Float
            }
        }
        opacityAnimator = animator
        animator.start()
    }

    private fun onHeyGappyClicked() {
        Log.d(TAG, "Hey Gappy clicked")
        resetIdleTimer()
        // The callback reports only when the trigger had to restart the background host and wait
        // for it; a false return is logged as an unconfigured host.
        if (!HeyGappyTrigger.trigger(this, onResult = { delivered ->
                if (!delivered) {
                    Log.w(TAG, "Hey Gappy overlay trigger was not delivered")
                }
            })
        ) {
            Log.w(TAG, "Hey Gappy overlay host is not configured")
        }
    }

    private fun stopIfPermissionRevoked() {
        // Checked on touch down and on configuration changes, since overlay permission can be
        // revoked while the service runs.
        if (!Settings.canDrawOverlays(this)) {
            Log.w(TAG, "Overlay permission revoked. Stopping service.")
            stopSelf()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        stopIfPermissionRevoked()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping every pending message stops idleRunnable from running against a destroyed
        // service.
        idleHandler.removeCallbacksAndMessages(null)
        opacityAnimator?.cancel()
        opacityAnimator = null
        overlayView?.let {
            try {
                windowManager?.removeView(it)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Overlay view was already detached", error)
            }
        }
        overlayView = null
        orbView = null
    }

    companion object {
        private const val TAG = "FloatingAssistant"
        private const val CHANNEL_ID = "floating_assistant_channel"
        private const val NOTIFICATION_ID = 1001
        private const val ACTIVE_ALPHA = 1.0f
        private const val IDLE_ALPHA = 0.4f
        /**
         * Idle delay in milliseconds before the orb dims and stops drifting.
         */
        private const val IDLE_TIMEOUT = 5000L
    }
}
