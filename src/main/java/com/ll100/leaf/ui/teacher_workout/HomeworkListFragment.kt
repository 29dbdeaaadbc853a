/*
 * Shows a teacher's workathon rows in a pull-to-refresh list that pages from the server by row id,
 * filtered by the string given to newInstance. A refresh, from a swipe or from onVisible when the
 * parent container's lastUpdated is newer than this list's, replaces homeworks with the first page
 * and posts an UnconfirmedSummary on EventBus. Scrolling to the end makes the adapter call
 * onLoadMoreRequested, which fetches rows before the last row id and appends them. Each refresh or
 * load-more first disposes the previous request, so only one page request is live at a time, and
 * applyResults uses pageSize to decide whether more pages remain.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.UnconfirmedSummary
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonRow
import com.ll100.leaf.request.WorkathonPaginationRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime

@Version(R.layout.fragment_homework_list)
class HomeworkListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

  /**
   * Read from arguments in onInitialize and passed to every request and to the adapter; null if
   * newInstance was given null.
   */
  private var filter: String? = null
  private var disposable: Disposable? = null

  lateinit var workathonRecycleAdapter: WorkathonCardAdapter
  /**
   * Rows loaded so far; loadMore uses the last row's rowId as its paging cursor, and showEmptyView
   * checks whether this list is empty.
   */
  val homeworks = ArrayList<WorkathonRow>()
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)
  val parentContainer: TeacherHomeworkContainerFragment
    get() = parentFragment as TeacherHomeworkContainerFragment

  /**
   * The parent's lastUpdated as of the last successful refresh; it is null until then, so the
   * first onVisible always refreshes.
   */
  var lastUpdated: DateTime? = null


  override fun onInitialize() {
    filter = arguments!!.getString("filter")
  }

  override fun onViewReady() {
    recyclerView.layoutManager = LinearLayoutManager(activity)
    swipeRefreshLayout.setOnRefreshListener(this)

    workathonRecycleAdapter = WorkathonCardAdapter(homeworks, filter, {workathon, homework -> openHomework(workathon, homework) }, baseActivity())
    workathonRecycleAdapter.setLoadMoreView(LoadMoreView())
    workathonRecycleAdapter.setOnLoadMoreListener(this, recyclerView)
    recyclerView.adapter = workathonRecycleAdapter

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Pull-to-refresh is enabled only while the list is at its top, and the parent's divider
        // shows only once content has scrolled under it.
        val isTop = !recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = isTop
        parentContainer.dividerView.visibility = if (isTop) View.INVISIBLE else View.VISIBLE
      }
    })
  }

  private fun disposeRequest() {
    // Copies the property into a local so the null-safe check reads a single value.
    val disposable = disposable
    if (disposable?.isDisposed == false) {
      this.disposable!!.dispose()
    }
  }

  override fun onVisible() {
    super.onVisible()
    // Reload only when the parent container has newer data than the last load
    if (lastUpdated?.let { (it >= parentContainer.lastUpdated) } == true) {
    } else {
      refreshWithSpinner()
    }
  }

  override fun onLoadMoreRequested() {
    loadMore()
  }

  private fun refreshWithSpinner() {
    // Posted so it runs after layout; setting isRefreshing only shows the spinner and does not
    // call the listener, so onRefresh is called directly.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  /**
   * Sets the shared endpoint, filter and page-size limit, then lets block add per-call parameters
   * such as the paging cursor.
   */
  private fun buildRequest(block: ((WorkathonPaginationRequest) -> Unit)?): WorkathonPaginationRequest {
    val request = WorkathonPaginationRequest()
    request.setEndpoint()
    request.setFilter(filter)
    request.setLimit(pageSize)

    if (block != null) {
      block(request)
    }

    return request
  }

  override fun onRefresh() {
    disposeRequest()
    // Load-more stays off while the first page is loading, so the adapter cannot start a paged
    // request against rows that are about to be replaced.
    workathonRecycleAdapter.setEnableLoadMore(false)

    disposable = baseActivity().request(buildRequest(null))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        homeworks.clear()
        homeworks.addAll(it.list)

        workathonRecycleAdapter.setEnableLoadMore(true)
        showLoadedState(true)

        // Records the parent timestamp this load matches; onVisible compares against it to skip
        // reloads.
        lastUpdated = parentContainer.lastUpdated
        EventBus.getDefault().post(UnconfirmedSummary(it, lastUpdated!!))

        applyResults(true, it.list)
        showEmptyView()
      }, {
        // On failure the existing rows are kept; only the spinner stops and load-more is switched
        // back on.
        swipeRefreshLayout.isRefreshing = false
        workathonRecycleAdapter.setEnableLoadMore(true)

        baseActivity().showError(it)
      })
  }

  private fun loadMore() {
    disposeRequest()

    // The cursor is the rowId of the last loaded row, or null when no rows are loaded.
    disposable = baseActivity().request(buildRequest { request -> request.setBeforeRowId(homeworks.lastOrNull()?.rowId) })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        homeworks.addAll(it.list)
        applyResults(false, it.list)
      }, {
        // Puts the adapter into its failed load-more state instead of ending paging.
        workathonRecycleAdapter.loadMoreFail()
        baseActivity().showError(it)
      })
  }

  /**
   * When clear is true, list replaces the adapter data; otherwise a non-empty list is appended. A
   * page shorter than pageSize means there are no more rows: with pageSize 10, a 7-row page calls
   * loadMoreEnd, while a 10-row page calls loadMoreComplete so that the next scroll to the end
   * requests another page.
   */
  private fun applyResults(clear: Boolean, list: List<WorkathonRow>?) {
    val count = list?.size ?: 0
    if (clear) {
      workathonRecycleAdapter.setNewData(list)
    } else if (count > 0) {
      workathonRecycleAdapter.addData(list!!)
    }
    if (count < pageSize) {
      workathonRecycleAdapter.loadMoreEnd(clear)
    } else {
      workathonRecycleAdapter.loadMoreComplete()
    }
  }

  private fun showLoadedState(clear: Boolean) {
    baseActivity().runOnUiThread {
      swipeRefreshLayout.isRefreshing = false
      workathonRecycleAdapter.setEnableLoadMore(clear)
      workathonRecycleAdapter.notifyDataSetChanged()
    }
  }

  fun openHomework(workathon: Workathon, homework: Courseware) {
    startActivity(baseActivity().intentFor<HomeworkMainActivity>("workathon" to workathon, "homeworkId" to homework.id))
  }

  fun showEmptyView() {
    // Sets the empty view only when no rows are loaded; otherwise the adapter's empty view is not
    // touched here.
    if (homeworks.isEmpty()) {
      val parent = recyclerView.parent as ViewGroup
      val emptyView = baseActivity().layoutInflater.inflate(R.layout.workathon_empty_view, parent, false)
      workathonRecycleAdapter.setEmptyView(emptyView)
    }
  }


  companion object {

    /**
     * Shared by every instance: it is both the request limit and the threshold applyResults uses
     * to detect the last page.
     */
    var pageSize = 10

    fun newInstance(filter: String?): HomeworkListFragment {
      val fragment = HomeworkListFragment()
      val args = Bundle()
      // Stored with putSerializable; onInitialize reads it back with getString.
      args.putSerializable("filter", filter)
      fragment.arguments = args
      return fragment
    }

  }
}
