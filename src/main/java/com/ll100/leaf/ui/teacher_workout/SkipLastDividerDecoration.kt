/*
 * Removes the spacing below the final adapter item in a RecyclerView. Every other item keeps the
 * offset that DividerItemDecoration computes.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

class SkipLastDividerDecoration(context: Context, orientation: Int) : DividerItemDecoration(context, orientation) {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view that has no adapter position yields -1. With an empty adapter, itemCount is 0, so
        // -1 equals itemCount - 1 and that view also gets no offset.
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter?.itemCount ?: 0

        // No divider after the last item
        if (position == itemCount - 1) {
            outRect.setEmpty()
        } else {
            super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
