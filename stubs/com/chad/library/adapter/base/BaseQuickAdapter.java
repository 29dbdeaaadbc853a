// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (not served): a RecyclerView
// adapter over a data list that binds each item through convert(), with item clicks, an empty
// view, a load-more footer (complete / end / fail) and rows of AbstractExpandableItem that
// expand and collapse. The holder type K is made from the subclass's type arguments.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
  public static final int LOADING_VIEW = 0x00000222;
  public static final int EMPTY_VIEW = 0x00000555;

  protected Context mContext;
  protected int mLayoutResId;
  protected List<T> mData;

  private RecyclerView mRecyclerView;
  private OnItemClickListener mOnItemClickListener;
  private OnItemLongClickListener mOnItemLongClickListener;
  private RequestLoadMoreListener mRequestLoadMoreListener;
  /**
   * Blank footer in this stub; the library's default is SimpleLoadMoreView, which shows loading,
   * failed and end views.
   */
  private LoadMoreView mLoadMoreView = new BlankLoadMoreView();
  private boolean mLoadMoreEnable = false;
  private boolean mNextLoadEnable = false;
  private boolean mLoading = false;
  private FrameLayout mEmptyLayout;

  public BaseQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
    // The list is kept, not copied: callers change it and then notify.
    this.mData = data == null ? new ArrayList<T>() : data;
    this.mLayoutResId = layoutResId;
  }

  public BaseQuickAdapter(@Nullable List<T> data) {
    this(0, data);
  }

  protected abstract void convert(@NonNull K helper, T item);

  @NonNull
  public List<T> getData() {
    return mData;
  }

  @Nullable
  public T getItem(int position) {
    return position >= 0 && position < mData.size() ? mData.get(position) : null;
  }

  public void setNewData(@Nullable List<T> data) {
    this.mData = data == null ? new ArrayList<T>() : data;
    if (mRequestLoadMoreListener != null) {
      mNextLoadEnable = true;
      mLoadMoreEnable = true;
      mLoading = false;
      mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
    }
    notifyDataSetChanged();
  }

  public void addData(@NonNull Collection<? extends T> newData) {
    boolean wasEmpty = mData.isEmpty();
    mData.addAll(newData);
    if (wasEmpty) {
      // The empty view, if any, gives way to the rows.
      notifyDataSetChanged();
    } else {
      notifyItemRangeInserted(mData.size() - newData.size(), newData.size());
    }
  }

  public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
    mOnItemClickListener = listener;
  }

  public void setOnItemLongClickListener(@Nullable OnItemLongClickListener listener) {
    mOnItemLongClickListener = listener;
  }

  // ---- empty view ----

  public void setEmptyView(View emptyView) {
    if (mEmptyLayout == null) {
      mEmptyLayout = new FrameLayout(emptyView.getContext());
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      ViewGroup.LayoutParams given = emptyView.getLayoutParams();
      if (given != null) {
        params.width = given.width;
        params.height = given.height;
      }
      mEmptyLayout.setLayoutParams(params);
    }
    mEmptyLayout.removeAllViews();
    if (emptyView.getParent() instanceof ViewGroup) {
      ((ViewGroup) emptyView.getParent()).removeView(emptyView);
    }
    mEmptyLayout.addView(emptyView);
    notifyDataSetChanged();
  }

  public View getEmptyView() {
    return mEmptyLayout;
  }

  private int getEmptyViewCount() {
    return mEmptyLayout != null && mEmptyLayout.getChildCount() > 0 && mData.isEmpty() ? 1 : 0;
  }

  // ---- load more ----

  public void setLoadMoreView(LoadMoreView loadingView) {
    this.mLoadMoreView = loadingView;
  }

  public void setOnLoadMoreListener(RequestLoadMoreListener requestLoadMoreListener, RecyclerView recyclerView) {
    mRequestLoadMoreListener = requestLoadMoreListener;
    mNextLoadEnable = true;
    mLoadMoreEnable = true;
    mLoading = false;
    if (mRecyclerView == null) {
      mRecyclerView = recyclerView;
    }
  }

  public void setEnableLoadMore(boolean enable) {
    int oldCount = getLoadMoreViewCount();
    mLoadMoreEnable = enable;
    int newCount = getLoadMoreViewCount();
    if (oldCount == 1 && newCount == 0) {
      notifyItemRemoved(getLoadMoreViewPosition());
    } else if (oldCount == 0 && newCount == 1) {
      mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
      notifyItemInserted(getLoadMoreViewPosition());
    }
  }

  /** The page came in; the footer waits to ask for the next one. */
  public void loadMoreComplete() {
    if (getLoadMoreViewCount() == 0) {
      return;
    }
    mLoading = false;
    mNextLoadEnable = true;
    mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
    notifyItemChanged(getLoadMoreViewPosition());
  }

  public void loadMoreEnd() {
    loadMoreEnd(false);
  }

  /** No more pages; with gone the footer goes away, otherwise it shows the end view. */
  public void loadMoreEnd(boolean gone) {
    if (getLoadMoreViewCount() == 0) {
      return;
    }
    int position = getLoadMoreViewPosition();
    mLoading = false;
    mNextLoadEnable = false;
    mLoadMoreView.setLoadMoreEndGone(gone);
    if (gone) {
      notifyItemRemoved(position);
    } else {
      mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_END);
      notifyItemChanged(position);
    }
  }

  /** The page failed; tapping the footer asks again. */
  public void loadMoreFail() {
    if (getLoadMoreViewCount() == 0) {
      return;
    }
    mLoading = false;
    mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_FAIL);
    notifyItemChanged(getLoadMoreViewPosition());
  }

  private int getLoadMoreViewCount() {
    if (mRequestLoadMoreListener == null || !mLoadMoreEnable) {
      return 0;
    }
    if (!mNextLoadEnable && mLoadMoreView.isLoadEndMoreGone()) {
      return 0;
    }
    return mData.isEmpty() ? 0 : 1;
  }

  private int getLoadMoreViewPosition() {
    return mData.size();
  }

  private void autoLoadMore() {
    if (getLoadMoreViewCount() == 0 || mLoadMoreView.getLoadMoreStatus() != LoadMoreView.STATUS_DEFAULT) {
      return;
    }
    mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_LOADING);
    if (!mLoading) {
      mLoading = true;
      final RequestLoadMoreListener listener = mRequestLoadMoreListener;
      if (mRecyclerView != null) {
        mRecyclerView.post(listener::onLoadMoreRequested);
      } else {
        listener.onLoadMoreRequested();
      }
    }
  }

  // ---- expandable rows ----

  /** Puts the sub-items of the row at position (and of its expanded sub-rows) below it. */
  public int expand(int position) {
    AbstractExpandableItem<?> expandable = getExpandableItem(position);
    if (expandable == null) {
      return 0;
    }
    if (!expandable.hasSubItem()) {
      expandable.setExpanded(true);
      notifyItemChanged(position);
      return 0;
    }
    int count = 0;
    if (!expandable.isExpanded()) {
      List<?> subItems = expandable.getSubItems();
      addAllAt(position + 1, subItems);
      count += recursiveExpand(position + 1, subItems);
      expandable.setExpanded(true);
    }
    notifyItemChanged(position);
    notifyItemRangeInserted(position + 1, count);
    return count;
  }

  /** Takes every row under the row at position out of the list. */
  public int collapse(int position) {
    AbstractExpandableItem<?> expandable = getExpandableItem(position);
    if (expandable == null) {
      return 0;
    }
    int count = recursiveCollapse(position);
    expandable.setExpanded(false);
    notifyItemChanged(position);
    notifyItemRangeRemoved(position + 1, count);
    return count;
  }

  private AbstractExpandableItem<?> getExpandableItem(int position) {
    T item = getItem(position);
    return item instanceof AbstractExpandableItem ? (AbstractExpandableItem<?>) item : null;
  }

  private int recursiveExpand(int position, List<?> list) {
    int count = list.size();
    int pos = position + list.size() - 1;
    for (int i = list.size() - 1; i >= 0; i--, pos--) {
      Object item = list.get(i);
      if (item instanceof AbstractExpandableItem) {
        AbstractExpandableItem<?> expandable = (AbstractExpandableItem<?>) item;
        if (expandable.isExpanded() && expandable.hasSubItem()) {
          List<?> subItems = expandable.getSubItems();
          addAllAt(pos + 1, subItems);
          count += recursiveExpand(pos + 1, subItems);
        }
      }
    }
    return count;
  }

  private int recursiveCollapse(int position) {
    AbstractExpandableItem<?> expandable = getExpandableItem(position);
    if (expandable == null || !expandable.isExpanded() || expandable.getSubItems() == null) {
      return 0;
    }
    int count = 0;
    List<?> subItems = expandable.getSubItems();
    for (int i = subItems.size() - 1; i >= 0; i--) {
      int pos = mData.indexOf(subItems.get(i));
      if (pos < 0) {
        continue;
      }
      count += recursiveCollapse(pos);
      mData.remove(pos);
      count++;
    }
    return count;
  }

  @SuppressWarnings("unchecked")
  private void addAllAt(int position, List<?> items) {
    mData.addAll(position, (Collection<? extends T>) items);
  }

  // ---- RecyclerView.Adapter ----

  @Override
  public int getItemCount() {
    if (getEmptyViewCount() == 1) {
      return 1;
    }
    return mData.size() + getLoadMoreViewCount();
  }

  @Override
  public int getItemViewType(int position) {
    if (getEmptyViewCount() == 1) {
      return EMPTY_VIEW;
    }
    if (position < mData.size()) {
      return getDefItemViewType(position);
    }
    return LOADING_VIEW;
  }

  protected int getDefItemViewType(int position) {
    return 0;
  }

  protected boolean isFixedViewType(int type) {
    return type == EMPTY_VIEW || type == LOADING_VIEW;
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    mRecyclerView = recyclerView;
    mContext = recyclerView.getContext();
  }

  @NonNull
  @Override
  public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    mContext = parent.getContext();
    if (viewType == LOADING_VIEW) {
      K holder = createBaseViewHolder(createLoadMoreItemView(parent));
      holder.itemView.setOnClickListener(v -> {
        if (mLoadMoreView.getLoadMoreStatus() == LoadMoreView.STATUS_FAIL) {
          mLoadMoreView.setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
          notifyItemChanged(getLoadMoreViewPosition());
        }
      });
      return holder;
    }
    if (viewType == EMPTY_VIEW) {
      if (mEmptyLayout.getParent() instanceof ViewGroup) {
        ((ViewGroup) mEmptyLayout.getParent()).removeView(mEmptyLayout);
      }
      return createBaseViewHolder(mEmptyLayout);
    }
    K holder = onCreateDefViewHolder(parent, viewType);
    bindViewClickListener(holder);
    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull K holder, int position) {
    int viewType = holder.getItemViewType();
    if (viewType == LOADING_VIEW) {
      autoLoadMore();
      mLoadMoreView.convert(holder);
    } else if (viewType != EMPTY_VIEW) {
      convert(holder, getItem(position));
    }
  }

  protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
    return createBaseViewHolder(getItemView(mLayoutResId, parent));
  }

  protected View getItemView(@LayoutRes int layoutResId, ViewGroup parent) {
    return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
  }

  /** Makes a K for view: K's (View) constructor, or (adapter, View) for an inner class. */
  @SuppressWarnings("unchecked")
  protected K createBaseViewHolder(View view) {
    Class<?> holderClass = findHolderClass(getClass());
    if (holderClass == null || holderClass == BaseViewHolder.class) {
      return (K) new BaseViewHolder(view);
    }
    try {
      Constructor<?> constructor;
      if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
        constructor = holderClass.getDeclaredConstructor(holderClass.getEnclosingClass(), View.class);
        constructor.setAccessible(true);
        return (K) constructor.newInstance(this, view);
      }
      constructor = holderClass.getDeclaredConstructor(View.class);
      constructor.setAccessible(true);
      return (K) constructor.newInstance(view);
    } catch (ReflectiveOperationException e) {
      // This stub throws when K cannot be built; the library falls back to a plain BaseViewHolder.
      throw new IllegalStateException("Can't make " + holderClass.getName() + " from a View", e);
    }
  }

  private static Class<?> findHolderClass(Class<?> type) {
    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
      Type superType = c.getGenericSuperclass();
      if (!(superType instanceof ParameterizedType)) {
        continue;
      }
      for (Type argument : ((ParameterizedType) superType).getActualTypeArguments()) {
        Type raw = argument instanceof ParameterizedType ? ((ParameterizedType) argument).getRawType() : argument;
        if (raw instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) raw)) {
          return (Class<?>) raw;
        }
      }
    }
    return null;
  }

  private View createLoadMoreItemView(ViewGroup parent) {
    if (mLoadMoreView.getLayoutId() != 0) {
      return getItemView(mLoadMoreView.getLayoutId(), parent);
    }
    View blank = new FrameLayout(parent.getContext());
    blank.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    return blank;
  }

  private void bindViewClickListener(final BaseViewHolder holder) {
    if (mOnItemClickListener != null) {
      holder.itemView.setOnClickListener(v -> {
        int position = holder.getLayoutPosition();
        if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
          mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
        }
      });
    }
    if (mOnItemLongClickListener != null) {
      holder.itemView.setOnLongClickListener(v -> {
        int position = holder.getLayoutPosition();
        return position != RecyclerView.NO_POSITION && mOnItemLongClickListener != null
            && mOnItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, position);
      });
    }
  }

  /** Footer used until setLoadMoreView is called: a blank row that only keeps the state. */
  private static final class BlankLoadMoreView extends LoadMoreView {
    @Override
    public int getLayoutId() {
      return 0;
    }

    @Override
    protected int getLoadingViewId() {
      return 0;
    }

    @Override
    protected int getLoadFailViewId() {
      return 0;
    }

    @Override
    protected int getLoadEndViewId() {
      return 0;
    }
  }

  public interface OnItemClickListener {
    void onItemClick(BaseQuickAdapter adapter, View view, int position);
  }

  public interface OnItemLongClickListener {
    boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
  }

  public interface RequestLoadMoreListener {
    void onLoadMoreRequested();
  }
}
