/*
 * Draws an animated glowing orb centred in the view: a shadow and pulsing halo, a clipped gradient
 * body with two circling coloured currents, a shine and a rim. Every paint is built once in a unit
 * space of radius 1, and onDraw scales the canvas to fit. A looping animator moves turn from 0 to
 * 1 every 9 seconds, and onDraw derives the pulse and the current angles from it.
 */
package ir.sylalor.pritavan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class AssistantOrbView(
    context: Context,
) : View(context) {

    private val turnAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = TURN_DURATION
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            turn = it.animatedValue as Float
            invalidate()
        }
    }

    private var turn = 0f

    private val unitCircle = Path().apply {
        addCircle(0f, 0f, 1f, Path.Direction.CW)
    }

    // Drop shadow: full alpha inside the core, easing out to clear at the edge.
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // There are sixteen evenly spaced stops, 1/15 apart; stops at or below SHADOW_CORE give x
        // = 0 and full SHADOW_ALPHA.
        val stops = FloatArray(SHADOW_STOPS) { index -> index.toFloat() / (SHADOW_STOPS - 1) }
        val colors = IntArray(SHADOW_STOPS) { index ->
            val x = ((stops[index] - SHADOW_CORE) / (1f - SHADOW_CORE)).coerceIn(0f, 1f)
            // factor is 1 minus smootherstep 6x^5 - 15x^4 + 10x^3; at the stop 10/15, x ≈ 0.487,
            // factor ≈ 0.52 and alpha ≈ 40.
            val pm3 = x * (x * (x * 6f - 15f) + 10f)
            val factor = 1f - x * x * pm3
            Color.argb((SHADOW_ALPHA * factor).toInt(), 0, 0, 0)
        }
        // Radius 1 + SHADOW_BLUR (1.2857143), in orb radii.
        shader = RadialGradient(
            0f,
            SHADOW_DROP,
            1f + SHADOW_BLUR,
            colors,
            stops,
            Shader.TileMode.CLAMP,
        )
        isDither = true
    }

    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = RadialGradient(
            0f,
            0f,
            1f,
            GLOW[1],
            transparent(GLOW[1]),
            Shader.TileMode.CLAMP,
        )
    }

    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = RadialGradient(
            -0.3f,
            -0.5f,
            2.2f,
            GLOW,
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    private val currentPaints = arrayOf(
        currentPaint(GLOW[0]),
        currentPaint(GLOW[2]),
    )

    private val shineBounds = RectF(-0.73f, -0.67f, 0.17f, -0.17f)

    private val shinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            shineBounds.top,
            0f,
            shineBounds.bottom,
            Color.argb((255 * 0.75f).toInt(), 255, 255, 255),
            Color.argb(0, 255, 255, 255),
            Shader.TileMode.CLAMP,
        )
    }

    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(128, 255, 255, 255)
    }

    /**
     * Each current is 55% opaque at its centre and fades to clear at radius 0.7, the same radius
     * onDraw uses for its circle.
     */
    private fun currentPaint(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val opaque = Color.argb((255 * 0.55f).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        shader = RadialGradient(
            0f,
            0f,
            0.7f,
            opaque,
            transparent(color),
            Shader.TileMode.CLAMP,
        )
    }

    private fun transparent(color: Int): Int =
        Color.argb(0, Color.red(color), Color.green(color), Color.blue(color))

    fun setDrifting(drifting: Boolean) {
        // Calls made before attach are ignored, and onAttachedToWindow always starts the animator,
        // so the orb drifts after every attach until it is paused.
        if (!isAttachedToWindow) return
        if (drifting) {
            if (turnAnimator.isPaused) turnAnimator.resume()
        } else {
            turnAnimator.pause()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        turnAnimator.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the infinite animator from invalidating a detached view; the next
        // attach restarts the cycle.
        turnAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The orb radius is half the smaller side divided by ORB_BOX_RATIO, so a 200 px square
        // gives about 70 px; sizeFor(140) returns 200, which maps back to the same radius.
        val orb = min(width, height) / 2f / ORB_BOX_RATIO
        if (orb <= 0f) return

        val phase = turn * 2f * Math.PI
        // breathing goes through 0..1 once per turn, so the halo alpha spans about 76..140 and the
        // body spans 0.74..0.78 of the orb radius.
        val breathing = ((sin(phase) + 1f) / 2f).toFloat()

        canvas.save()
        canvas.translate(width / 2f, height / 2f)

        canvas.save()
        canvas.scale(orb, orb)
        canvas.drawCircle(0f, SHADOW_DROP, 1f + SHADOW_BLUR, shadowPaint)
        haloPaint.alpha = (255 * (0.3f + 0.25f * breathing)).toInt()
        canvas.drawCircle(0f, 0f, 1f, haloPaint)
        canvas.restore()

        val body = orb * (0.74f + breathing * 0.04f)
        canvas.scale(body, body)

        canvas.save()
        // The clip keeps the currents, which reach 0.45 + 0.7 = 1.15 body radii, and the shine
        // inside the body.
        canvas.clipPath(unitCircle)
        canvas.drawCircle(0f, 0f, 1f, bodyPaint)
        currentPaints.forEachIndexed { index, currentPaint ->
            val direction = if (index % 2 == 0) 1.0 else -1.0
            // The first current turns with phase, and the second turns against it starting half a
            // turn away.
            val angle = direction * phase + index * Math.PI
            canvas.save()
            canvas.translate((cos(angle) * 0.45).toFloat(), (sin(angle) * 0.45).toFloat())
            canvas.drawCircle(0f, 0f, 0.7f, currentPaint)
            canvas.restore()
        }
        canvas.drawOval(shineBounds, shinePaint)
        canvas.restore()

        // Keep the rim at least one dp wide even after scaling down.
        rimPaint.strokeWidth = max(resources.displayMetrics.density, body * 0.03f) / body
        canvas.drawCircle(0f, 0f, 1f, rimPaint)

        canvas.restore()
    }

    companion object {
        private const val SHADOW_STOPS = 16
        private const val SHADOW_CORE = 0.35f
        private const val SHADOW_ALPHA = 77
        private const val SHADOW_BLUR = 0.2857143f
        private const val SHADOW_DROP = 0.14285715f
        private const val ORB_BOX_RATIO = 1.4285715f
        private const val TURN_DURATION = 9000L

        private val GLOW = intArrayOf(
            Color.parseColor("#FFD6F1FF"), // sky
            Color.parseColor("#FF7CB8FF"), // blue
            Color.parseColor("#FF8B7CFF"), // violet
        )

        fun sizeFor(orbSize: Float): Int = (orbSize * ORB_BOX_RATIO).toInt()
    }
}
