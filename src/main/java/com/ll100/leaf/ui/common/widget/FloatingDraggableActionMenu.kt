/*
 * Makes a floating action menu draggable. Each FloatingActionButton added to it gets two
 * listeners. The touch listener starts a drag of the whole menu once the finger moves more than 50
 * pixels from where it went down. The drag listener hides the menu while the drag runs and shows
 * it again when the drag ends. Touches on an open menu are left alone, and the touch listener
 * never consumes a touch, so the buttons still get their normal handling.
 */
package com.ll100.leaf.ui.common.widget

import android.content.ClipData
import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class FloatingDraggableActionMenu : FloatingActionMenu {

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

    /**
     * lastX, lastY and isDragging are locals captured by one button's listeners, so each added
     * button keeps its own gesture state; other children get no listeners.
     */
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        var lastX = 0f
        var lastY = 0f
        var isDragging = false

        if (child is FloatingActionButton) {
            child.setOnTouchListener { child, event ->
                if (isOpened()) {
                    return@setOnTouchListener false
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastX = event.x
                        lastY = event.y
                        isDragging = false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Straight-line distance from the down point; for example, a move of 30
                        // right and 40 down gives exactly 50, which is not yet past the threshold.
                        val moveDistance = sqrt((event.x - lastX).toDouble().pow(2.0) + (event.y - lastY).toDouble().pow(2.0))
                        // Moving the finger far enough starts dragging the whole menu
                        if (moveDistance > 50 && !isDragging) {
                            // The drag carries an empty plain-text clip; only the shadow and the
                            // drag events are used.
                            val data = ClipData.newPlainText("", "")
                            // event.x/y are relative to the button and child.x/y is the button's
                            // offset in the menu, so their sum is the finger's position within the
                            // menu.
                            val shadowBuilder = TouchPointDragShadowBuilder(
                                abs((event.x + child.x).toInt()),
                                abs((event.y + child.y).toInt()),
                                this@FloatingDraggableActionMenu)
                            this@FloatingDraggableActionMenu.startDrag(data, shadowBuilder, null, 0)
                            // Keeps later moves of the same gesture from starting a second drag
                            // until the next ACTION_DOWN resets it.
                            isDragging = true
                        }
                    }
                }
                false
            }
            child.setOnDragListener { view, event ->
                when (event.action) {
                    // visibility here belongs to the menu, not the button, so the whole menu hides
                    // while its drag shadow is shown.
                    DragEvent.ACTION_DRAG_STARTED -> visibility = View.INVISIBLE
                    DragEvent.ACTION_DRAG_ENDED -> visibility = View.VISIBLE
                }
                return@setOnDragListener true
            }
        }
    }
}
