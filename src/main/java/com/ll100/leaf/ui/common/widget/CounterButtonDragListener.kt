/*
 * Hides the counter button while any drag is in progress and shows it again when the drag ends,
 * returning true so drag events keep arriving.
 */
package com.ll100.leaf.ui.common.widget

import android.view.DragEvent
import android.view.View

internal class CounterButtonDragListener(
    private val counterButton: FloatingDraggableActionCounterButton
) : View.OnDragListener {

    override fun onDrag(v: View?, event: DragEvent): Boolean {
        when (event.action) {
            DragEvent.ACTION_DRAG_STARTED -> counterButton.visibility = View.INVISIBLE
            DragEvent.ACTION_DRAG_ENDED -> counterButton.visibility = View.VISIBLE
        }
        return true
    }
}
