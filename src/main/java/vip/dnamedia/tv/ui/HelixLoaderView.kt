package vip.dnamedia.tv.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import vip.dnamedia.tv.R
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * DNA double-helix loading spinner.
 *
 * Two strands of depth-shaded dots, joined by rungs, turn around the helix's long axis.
 *
 * The frame loop animates ONLY while the view is attached AND actually shown
 * (@see [syncAnimation]); visibility changes re-sync it.
 */
class HelixLoaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var phase = 0f
    private var animator: ValueAnimator? = null

    private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.dna_red_bright) }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.dna_text) }
    private val rung = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.dna_text)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = resources.displayMetrics.density * 1.4f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        syncAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before super so no update listener invalidates a detached view.
        stop()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Also called when an ancestor's visibility changes, so isShown is checked again.
        syncAnimation()
    }

    /** Run the frame loop only while attached to a window AND actually on screen; otherwise stop it. */
    private fun syncAnimation() {
        if (isAttachedToWindow && isShown) start() else stop()
    }

    private fun start() {
        // Only one animator at a time; repeated syncs while shown keep the running phase.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, TWO_PI).apply {
            // One full 2π turn every 1.5 s, at even speed, so the repeat has no visible jump.
            duration = 1500L
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }
    private fun stop() { animator?.cancel(); animator = null }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val columns = 9
        val r = h * 0.11f
        // Leaves a 1.4r margin. With h=100: r=11, amp=34.6, so dot centres stay within 15.4..84.6
        // and even a full-size dot fits.
        val amp = h / 2f - r * 1.4f
        val cy = h / 2f
        val left = r * 1.5f
        val right = w - r * 1.5f

        // Maps the 9 columns onto 0..1 inclusive, so the helix spans one full turn and the first
        // and last columns share an angle.
        fun column(i: Int): Float = i / (columns - 1f)

        // Rungs first so the dots paint over them.
        for (i in 0 until columns) {
            val t = column(i)
            val a = phase + TWO_PI * t
            val x = left + (right - left) * t
            val y1 = cy + amp * sin(a)
            val y2 = cy - amp * sin(a)
            // Rungs fade as they turn edge-on.
            rung.alpha = (40 + 90 * abs(sin(a))).toInt()
            canvas.drawLine(x, y1, x, y2, rung)
        }

        // Two passes so the nearer strand always paints over the farther one.
        for (pass in 0..1) {
            val wantFront = pass == 1
            for (i in 0 until columns) {
                val t = column(i)
                val a = phase + TWO_PI * t
                val x = left + (right - left) * t
                val z1 = cos(a)            // strand A, z in [-1,1]; +1 = front
                // Pass 0 draws columns where strand A is behind; pass 1 draws those where it is in
                // front.
                if ((z1 >= 0) != wantFront) continue
                val y1 = cy + amp * sin(a)
                val y2 = cy - amp * sin(a)
                val s1 = 0.7f + 0.3f * ((z1 + 1f) / 2f)   // depth scale
                // Strand B's depth is -z1, so its scale and alpha mirror A's. At z1=1, A is 1.0
                // and 255, while B is 0.7 and 150.
                val s2 = 0.7f + 0.3f * ((1f - z1) / 2f)
                red.alpha = (150 + 105 * ((z1 + 1f) / 2f)).toInt()
                white.alpha = (150 + 105 * ((1f - z1) / 2f)).toInt()
                // Within a column, the farther dot is drawn first.
                if (z1 < 0) {
                    canvas.drawCircle(x, y1, r * s1, red)
                    canvas.drawCircle(x, y2, r * s2, white)
                } else {
                    canvas.drawCircle(x, y2, r * s2, white)
                    canvas.drawCircle(x, y1, r * s1, red)
                }
            }
        }
    }

    private companion object {
        const val TWO_PI = (Math.PI * 2).toFloat()
    }
}
