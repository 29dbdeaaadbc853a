/*
 * A frame overlay that starts hidden and is only shown or hidden through setMaskVisible, which
 * toggles between VISIBLE and GONE.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

class HighlightMaskView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.parseColor("#1FFFFF00"))
        clearFocus()
        visibility = View.GONE
        bringToFront()
    }
    fun setMaskVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }
}
