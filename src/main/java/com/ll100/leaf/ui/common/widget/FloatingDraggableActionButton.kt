/*
 * Floating action button that attaches its own touch and drag listeners when it is built. Two
 * position boxes, both starting at zero, go to the touch listener.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.jvm.internal.Ref

class FloatingDraggableActionButton(context: Context, attrs: AttributeSet) : FloatingActionButton(context, attrs) {

  init {
    // Mutable float boxes let the touch listener keep position values between events.
    val positionX = Ref.FloatRef().apply { element = 0f }
    val positionY = Ref.FloatRef().apply { element = 0f }

    setOnTouchListener(FloatingButtonTouchListener(this, positionX, positionY))
    setOnDragListener(FloatingButtonDragListener(this))
  }
}
