// Stand-in for BaseRecyclerViewAdapterHelper's LoadMoreView (not served): the footer row that shows
// loading, failed ("tap to retry") or the end of the list; subclasses name its layout and the ids
// of its three state views.
package com.chad.library.adapter.base.loadmore;

import android.view.View;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import com.chad.library.adapter.base.BaseViewHolder;

public abstract class LoadMoreView {
  public static final int STATUS_DEFAULT = 1;
  public static final int STATUS_LOADING = 2;
  public static final int STATUS_FAIL = 3;
  public static final int STATUS_END = 4;

  private int loadMoreStatus = STATUS_DEFAULT;
  private boolean loadMoreEndGone = false;

  public void setLoadMoreStatus(int loadMoreStatus) {
    this.loadMoreStatus = loadMoreStatus;
  }

  public int getLoadMoreStatus() {
    return loadMoreStatus;
  }

  public final void setLoadMoreEndGone(boolean loadMoreEndGone) {
    this.loadMoreEndGone = loadMoreEndGone;
  }

  /**
   * Returns the flag alone; the library also reports gone when getLoadEndViewId() is 0.
   */
  public final boolean isLoadEndMoreGone() {
    return loadMoreEndGone;
  }

  /** Shows the view of the current state and hides the other two. */
  public void convert(BaseViewHolder holder) {
    show(holder.itemView, getLoadingViewId(), loadMoreStatus == STATUS_LOADING);
    show(holder.itemView, getLoadFailViewId(), loadMoreStatus == STATUS_FAIL);
    show(holder.itemView, getLoadEndViewId(), loadMoreStatus == STATUS_END && !loadMoreEndGone);
  }

  private static void show(View itemView, int id, boolean visible) {
    View view = itemView.findViewById(id);
    if (view != null) {
      view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  @LayoutRes
  public abstract int getLayoutId();

  @IdRes
  protected abstract int getLoadingViewId();

  @IdRes
  protected abstract int getLoadFailViewId();

  @IdRes
  protected abstract int getLoadEndViewId();
}
