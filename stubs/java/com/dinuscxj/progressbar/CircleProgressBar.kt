// Stand-in for the CircleProgressBar library (not served here): draws the progress (0..100) as
// an arc that runs from the start colour to the end colour.
package com.dinuscxj.progressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

/**
 * Draws progress out of 100 as a gradient arc from twelve o'clock, stroke a sixteenth of the
 * width; 25 fills a quarter ring.
 */
class CircleProgressBar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var progress: Int = 0
        set(value) {
            field = value
            invalidate()
        }
    private var startColor = android.graphics.Color.WHITE
    private var endColor = android.graphics.Color.WHITE
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun setProgressStartColor(color: Int) {
        startColor = color
        invalidate()
    }

    fun setProgressEndColor(color: Int) {
        endColor = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.strokeWidth = width / 16f
        val inset = paint.strokeWidth / 2
        paint.shader = SweepGradient(width / 2f, height / 2f, startColor, endColor)
        canvas.drawArc(RectF(inset, inset, width - inset, height - inset), -90f, 360f * progress / 100, false, paint)
    }
}
