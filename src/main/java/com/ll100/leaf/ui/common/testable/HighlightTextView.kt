/*
 * Text view that draws question text in a set color, size and font, and turns to the warning color
 * while received LongId events match props.startTime. onEvent forwards only LongId values to
 * updateHighlight.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.method.LinkMovementMethod
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.TypefaceLoader

class HighlightTextView(val env: Context, val props: ViewStyle) : AppCompatTextView(env) {
  var highlight = false

  init {
    setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
    textSize = props.fontSize.toFloat()

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setTypeface(TypefaceLoader.instance.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", env))
    }

    movementMethod = LinkMovementMethod.getInstance()
    setLineSpacing(5f, 1f)
  }

  /**
   * The highlight flag makes each call do nothing unless the match state flips, so repeated events
   * with the same value cause no color reset or invalidate.
   */
  fun updateHighlight(event: LongId) {
    if (event.value == props.startTime) {
      if (!highlight) {
        highlight = true
        setTextColor(ContextCompat.getColor(env, R.color.warning))
        invalidate()
      }
    } else {
      if (highlight) {
        highlight = false
        setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
        invalidate()
      }
    }
  }

  fun onEvent(event: Testable) {
    if (event is LongId) {
      updateHighlight(event)
    }
  }
}
