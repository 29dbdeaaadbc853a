/*
 * Turns a touch that moves far enough from where it went down into a platform drag of the counter
 * button, with the shadow held at the finger's point.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class CounterButtonTouchListener(
    private val counterButton: FloatingDraggableActionCounterButton,
    private val downX: Ref.FloatRef,
    private val downY: Ref.FloatRef
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX.element = event.x
                downY.element = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - downX.element
                val deltaY = event.y - downY.element
                val distance = Math.sqrt(Math.pow(deltaX.toDouble(), 2.0) + Math.pow(deltaY.toDouble(), 2.0))

                // Straight-line distance from the down point: a move of 30 and 40 gives exactly 50
                // and no drag; 40 and 40 gives about 56.6 and starts one.
                if (distance > 50) {
                    val clipData = ClipData.newPlainText("", "")
                    val shadow = TouchPointDragShadowBuilder(
                        abs(event.x.toInt()),
                        abs(event.y.toInt()),
                        counterButton
                    )
                    counterButton.startDrag(clipData, shadow, counterButton, 0)
                }
            }
        }
        // Returning false lets the view's own touch handling still run.
        return false
    }
}
