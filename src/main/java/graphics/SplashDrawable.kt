/*
 * Draws density ovals in equal-width columns. Each oval rises from the bottom at a speed scaled by
 * screen density and wraps once it has travelled the bounds' height plus its own. While running,
 * each draw schedules the next, which keeps the animation going until setRunning(false).
 */
package graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.SystemClock
import android.graphics.drawable.Drawable
import settings.SplashConfig

// `density` solid ovals of `height` px rising over the bounds while running
class SplashDrawable(context: Context, config: SplashConfig) : Drawable() {
    val baseDensity = config.density
    val baseHeight = config.height
    var density = baseDensity
    var height = baseHeight
    var isRunning = false
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = config.color }
    private val speed = context.resources.displayMetrics.density * 0.1f
    private var startTime = 0L

    fun configure(baseHeight: Int, height: Int, density: Int) {
        this.height = height
        this.density = density
    }

    fun setRunning(running: Boolean) {
        isRunning = running
        // Restarts the clock on every call, so the ovals return to their starting offsets. While
        // stopped, they are drawn at those offsets.
        startTime = SystemClock.uptimeMillis()
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (density <= 0 || b.isEmpty) return
        val elapsed = if (isRunning) SystemClock.uptimeMillis() - startTime else 0L
        val column = b.width().toFloat() / density
        val travel = b.height() + height
        for (i in 0 until density) {
            // Oval i starts at a phase of 7·i/density of the travel. For example, with bounds 100
            // high, height 20 and density 4, travel is 120. At elapsed 0, oval 1 sits at 210 % 120
            // = 90 above the bottom.
            val offset = (elapsed * speed + i * travel / density.toFloat() * 7) % travel
            val top = b.bottom - offset
            canvas.drawOval(b.left + i * column, top, b.left + (i + 0.8f) * column, top + height, paint)
        }
        if (isRunning) invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
