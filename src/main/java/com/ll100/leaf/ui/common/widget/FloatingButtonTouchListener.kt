/*
 * Starts a platform drag of the floating button once a touch moves more than 50 from its down
 * point, with the button itself passed as the drag's local state.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

internal class FloatingButtonTouchListener(
    private val button: FloatingDraggableActionButton,
    private val downX: Ref.FloatRef,
    private val downY: Ref.FloatRef
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Kept in the FloatRef holders from the constructor, so the creator shares this
                // down position.
                downX.element = event.x
                downY.element = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - downX.element
                val deltaY = event.y - downY.element
                val distance = sqrt(deltaX.toDouble().pow(2.0) + deltaY.toDouble().pow(2.0))

                // A move of 30 by 40 is exactly 50 and starts nothing; 40 by 40 is about 56.6 and
                // starts a drag.
                if (distance > 50) {
                    val clipData = ClipData.newPlainText("", "")
                    val shadow = TouchPointDragShadowBuilder(
                        abs(event.x.toInt()),
                        abs(event.y.toInt()),
                        button
                    )
                    button.startDrag(clipData, shadow, button, 0)
                }
            }
        }
        return false
    }
}
