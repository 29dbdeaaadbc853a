/*
 * Caps a FrameLayout's measured height at a fraction of the screen height, read from the
 * maxHeightRatio attribute with a default of 0.4.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import com.ll100.bang_talk.R
import com.ll100.leaf.utils.DimensionUtils

class MaxHeightFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var maxHeightRatio = 0.4f
    /**
     * Computed once in init from the screen height at that moment.
     */
    private var maxHeight = -1f

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout)

            maxHeightRatio = typedArray.getFloat(R.styleable.MaxHeightFrameLayout_maxHeightRatio, 0.4f)
            maxHeight = maxHeightRatio * DimensionUtils.getScreenHeight(context).toFloat()

            typedArray.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Only the size is clamped; the parent's measure mode is kept. Example: a 2000 px screen
        // with ratio 0.4 gives maxHeight 800, so a 1200 px spec becomes 800 and a 600 px spec is
        // unchanged.
        val newHeight = if (height <= maxHeight) height else maxHeight.toInt()

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, mode))
    }
}
