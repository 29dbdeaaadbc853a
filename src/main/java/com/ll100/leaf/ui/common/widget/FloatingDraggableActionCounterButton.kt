/*
 * Counter floating button that attaches its own touch and drag listeners when created. Two mutable
 * position boxes, both starting at zero, go to the touch listener.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import com.andremion.counterfab.CounterFab
import kotlin.jvm.internal.Ref

class FloatingDraggableActionCounterButton(context: Context, attrs: AttributeSet) : CounterFab(context, attrs) {

  init {
    val positionX = Ref.FloatRef().apply { element = 0f }
    val positionY = Ref.FloatRef().apply { element = 0f }

    setOnTouchListener(CounterButtonTouchListener(this, positionX, positionY))
    setOnDragListener(CounterButtonDragListener(this))
  }
}
