// Stand-in for BaseRecyclerViewAdapterHelper's AbstractExpandableItem (not served): a tree row
// with sub-items that BaseQuickAdapter.expand/collapse insert into and remove from the list.
package com.chad.library.adapter.base.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExpandableItem<T> {
  protected boolean mExpandable = false;
  protected List<T> mSubItems;

  public boolean isExpanded() {
    return mExpandable;
  }

  public void setExpanded(boolean expanded) {
    mExpandable = expanded;
  }

  public List<T> getSubItems() {
    return mSubItems;
  }

  public boolean hasSubItem() {
    return mSubItems != null && mSubItems.size() > 0;
  }

  /**
   * Sub-items can only be added here; the library class also sets, removes and looks them up.
   */
  public void addSubItem(T subItem) {
    if (mSubItems == null) {
      mSubItems = new ArrayList<>();
    }
    mSubItems.add(subItem);
  }

  /** Depth in the tree; the adapter's caller uses it to indent. */
  public abstract int getLevel();
}
