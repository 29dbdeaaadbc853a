/*
 * Supplies the layout and the loading, failed and ended view ids for the base adapter library's
 * load-more footer, also reachable as CommonLoadMoreView.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.bang_talk.R

class LoadMoreView : com.chad.library.adapter.base.loadmore.LoadMoreView() {
    override fun getLayoutId(): Int = R.layout.load_more_view

    override fun getLoadEndViewId(): Int = R.id.load_more_load_end_view

    override fun getLoadFailViewId(): Int = R.id.load_more_load_fail_view

    override fun getLoadingViewId(): Int = R.id.load_more_loading_view

}

typealias CommonLoadMoreView = LoadMoreView
