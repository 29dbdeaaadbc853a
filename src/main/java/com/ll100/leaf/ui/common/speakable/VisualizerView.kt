/*
 * Keeps a bounded queue of amplitude readings and draws them as vertical bars centered on the
 * middle line. Each bar is three density units wide, with a gap of the same width. addAmplitude
 * appends a reading, trims the queue to what fits, then redraws.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import java.util.LinkedList

/**
 * The recording volume as a row of bars, newest on the right; older readings scroll off the left.
 */
class VisualizerView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet) {
    private val amplitudes = LinkedList<Double>()
    private val barWidth = resources.displayMetrics.density * 3
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        strokeWidth = barWidth
    }

    fun addAmplitude(amplitude: Double) {
        amplitudes.add(amplitude)
        // Keeps only as many readings as there are bars across the width.
        val maxBars = (width / (barWidth * 2)).toInt()
        while (amplitudes.size > maxBars && amplitudes.isNotEmpty()) {
            amplitudes.removeFirst()
        }
        invalidate()
    }

    fun reset() {
        amplitudes.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val middle = height / 2f
        // Drawing starts one bar width from the right edge and steps left by two bar widths per
        // bar, newest first.
        var x = width - barWidth
        // Readings are volumes of about 0 to 30; a reading of 30 fills the height.
        for (amplitude in amplitudes.descendingIterator()) {
            // Readings above 30 are capped at full height.
            val half = (Math.min(amplitude, MAX_AMPLITUDE) / MAX_AMPLITUDE * middle).toFloat()
            canvas.drawLine(x, middle - half, x, middle + half, paint)
            x -= barWidth * 2
        }
    }

    companion object {
        private const val MAX_AMPLITUDE = 30.0
    }
}
