/*
 * Sets single-line marquee ellipsizing in init and overrides isFocused to always answer true.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text that scrolls when it is too long. It reports itself focused, so the marquee
 * runs even though the view takes no focus.
 */
class MarqueeTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

  init {
    setSingleLine()
    ellipsize = TextUtils.TruncateAt.MARQUEE
    // A repeat limit of -1 makes the marquee scroll again without end, rather than stopping after
    // a count.
    marqueeRepeatLimit = -1
  }

  override fun isFocused(): Boolean = true
}
