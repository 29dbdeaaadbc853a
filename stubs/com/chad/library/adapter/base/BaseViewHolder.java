// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (not served): a RecyclerView holder
// that finds its child views by id and caches them.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Offers only setText besides its id cache, while the library's holder has getView and many
 * setters.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
  private final SparseArray<View> views = new SparseArray<>();

  public BaseViewHolder(View view) {
    super(view);
  }

  public BaseViewHolder setText(@IdRes int viewId, CharSequence value) {
    TextView view = findView(viewId);
    view.setText(value);
    return this;
  }

  @SuppressWarnings("unchecked")
  <T extends View> T findView(@IdRes int viewId) {
    View view = views.get(viewId);
    if (view == null) {
      view = itemView.findViewById(viewId);
      views.put(viewId, view);
    }
    return (T) view;
  }
}
