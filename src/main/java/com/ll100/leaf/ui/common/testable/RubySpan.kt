/*
 * Draws a ruby annotation at half the text size above its base text. The span is as wide as the
 * wider of the two. draw reuses the widths that getSize cached, so getSize must run first for the
 * same text. The narrower of the two is centered. For example, a 40 px base under 60 px of ruby is
 * shifted right by 10 px.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R

class RubySpan(env: Context, private val ruby: String, private val textView: HighlightTextView) : ReplacementSpan() {
    private var textWidth: Int = 0
    private var rubyWidth: Int = 0
    private var rubyPaint: Paint

    init {
        this.rubyPaint = Paint()
        this.rubyPaint.style = Paint.Style.STROKE
        this.rubyPaint.color = ContextCompat.getColor(env, R.color.text_body_color)
        this.rubyPaint.isAntiAlias = true
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Half the base size is set again in draw, so measuring and drawing use the same ruby
        // size.
        rubyPaint.textSize = paint.textSize / 2
        rubyWidth = rubyPaint.measureText(ruby).toInt()
        textWidth = paint.measureText(text, start, end).toInt()
        return if (rubyWidth > textWidth) rubyWidth else textWidth
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int,
                      paint: Paint) {
        rubyPaint.textSize = paint.textSize / 2
        if (rubyWidth > textWidth) {
            // The ruby baseline sits 5 px below the line top.
            canvas.drawText(ruby, x, top.toFloat() + 5, rubyPaint)
            canvas.drawText(text, start, end, x + (rubyWidth - textWidth) / 2, y.toFloat(), paint)
        } else {
            canvas.drawText(ruby, x + (textWidth - rubyWidth) / 2, top.toFloat() + 5, rubyPaint)
            canvas.drawText(text, start, end, x, y.toFloat(), paint)
        }
        textView.invalidate()
    }
}
