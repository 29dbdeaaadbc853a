/*
 * Inline image span that draws its drawable with the bottom edge on the text baseline, raised by
 * baselineOffset, while getSize centres the image's height on the text's middle.
 */
package com.ll100.leaf.ui.common.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class BaselineImageSpan(drawable: Drawable, private val baselineOffset: Float = 0f) : ImageSpan(drawable, ALIGN_BASELINE) {
  override fun draw(
    canvas: Canvas,
    text: CharSequence?,
    start: Int,
    end: Int,
    x: Float,
    top: Int,
    y: Int,
    bottom: Int,
    paint: Paint
  ) {
    val b = drawable

    // With baseline y 40, bounds from 0 to 30 and offset 2, this gives 8, so the image spans 8 to
    // 38.
    val transY = y - b.bounds.bottom - baselineOffset

    canvas.save()
    canvas.translate(x, transY.toFloat())
    b.draw(canvas)
    canvas.restore()
  }

  override fun getSize(
    paint: Paint,
    text: CharSequence?,
    start: Int,
    end: Int,
    fontMetricsInt: Paint.FontMetricsInt?
  ): Int {
    val drawable: Drawable = drawable
    val rect: Rect = drawable.bounds

    if (fontMetricsInt != null) {
      val fmPaint = paint.fontMetricsInt

      val drawHeight = rect.bottom - rect.top
      // Ascent is negative, so half this sum is the text's middle relative to the baseline: ascent
      // -28 and descent 8 give -10, so a 30-high image gets top -25 and bottom 5.
      val centerY = fmPaint.descent + fmPaint.ascent
      val offset = drawHeight / 2

      fontMetricsInt.apply {
        top = centerY / 2 - offset
        ascent = centerY / 2 - offset
        descent = top + drawHeight
        bottom = top + drawHeight
      }
    }

    return rect.right
  }
}

/**
 * Without an offset the drawable sits on the baseline, in the line height getSize centres it in.
 */
typealias CenteredImageSpan = BaselineImageSpan
