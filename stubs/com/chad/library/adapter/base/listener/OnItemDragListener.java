// Stand-in for BaseRecyclerViewAdapterHelper's OnItemDragListener (not served): told when a drag
// of a BaseItemDraggableAdapter row starts, moves over another row, and ends.
package com.chad.library.adapter.base.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemDragListener {
  void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

  void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

  void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
