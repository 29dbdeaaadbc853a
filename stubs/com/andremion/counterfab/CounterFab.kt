// Stand-in for CounterFab (not served): a FloatingActionButton that draws its count in a badge at
// the top right corner; a count of 0 shows no badge.
package com.andremion.counterfab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton

open class CounterFab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {
  private var count = 0
  private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    textAlign = Paint.Align.CENTER
    textSize = 11f * resources.displayMetrics.density
  }

  fun getCount(): Int = count

  fun setCount(count: Int) {
    if (count == this.count) return
    this.count = maxOf(count, 0)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (count <= 0) return
    val text = if (count > 99) "99+" else count.toString()
    val radius = textPaint.textSize
    val cx = width - radius
    val cy = radius
    canvas.drawCircle(cx, cy, radius, badgePaint)
    canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
  }
}
