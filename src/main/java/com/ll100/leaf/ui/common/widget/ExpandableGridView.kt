/*
 * Overrides only measurement: the width spec passes through unchanged, while the height spec is
 * replaced.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A grid that measures to the full height of all its rows, so it can sit inside a scrolling list
 * without scrolling on its own.
 */
open class ExpandableGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Int.MAX_VALUE shr 2 fits within a MeasureSpec's size bits, and AT_MOST lets the grid take as
    // much height as all its rows need.
    val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
    super.onMeasure(widthMeasureSpec, expandSpec)
  }
}
