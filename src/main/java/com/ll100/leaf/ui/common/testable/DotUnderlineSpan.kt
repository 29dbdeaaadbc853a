/*
 * A span that measures its text with the given paint, reports that width as its size, and draws a
 * small dot under each character before drawing the text itself. In draw it steps through the
 * characters one at a time, moving an x position right by each character's measured width. It puts
 * a filled circle of radius 4 at the bottom of the line, centred on that character, then draws the
 * whole run once from the starting x.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R

class DotUnderlineSpan(private val context: Context) : ReplacementSpan() {
    /**
     * Holds -1 until getSize has run at least once.
     */
    private var textWidth: Int = -1
    private var dotPaint: Paint

    private val rect: RectF

    init {
        rect = RectF()
        dotPaint = Paint()
        dotPaint.isAntiAlias = true
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        var myX = x
        for (i in start until end) {
            val chr: CharSequence = text.subSequence(i, i + 1)
            val width = paint.measureText(chr.toString())
            // myX now marks the right edge of this character.
            myX += width

            val left = myX
            val right = myX
            val top = top.toFloat()
            val bottom: Float = bottom.toFloat()

            // For a character 20px wide that starts at x=10, myX becomes 30 and the dot is centred
            // at 20.
            val currX = left - width / 2
            val currY = bottom
            val radius = 4f
            rect.set(left, top, right, bottom)

            // The text paint gets the testable text colour here, so the drawText after the loop
            // uses that colour.
            paint.color = ContextCompat.getColor(context, R.color.testable_text_color)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(currX, currY, radius, dotPaint)
        }
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?
    ): Int {
        // The measured width is truncated to whole pixels and kept in textWidth.
        textWidth = paint.measureText(text, start, end).toInt()
        return textWidth
    }
}
