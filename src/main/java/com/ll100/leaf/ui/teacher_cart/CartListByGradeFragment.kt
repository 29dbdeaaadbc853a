/*
 * Shows one subject's papers for a teacher as a paged list, narrowed by a fixed filter string, an
 * optional grade and a chosen sort field. onViewReady reads the arguments, sets up the adapter and
 * starts the first refresh. reloadList replaces the list with the first page, and loadMore appends
 * later pages, using the last page's rowId as the cursor. Both share one subscription and cancel
 * it before each new request, so a stale response cannot be applied after a newer one starts.
 * Grade changes arrive from a picker activity, sort changes from a dialog, and a
 * TestPaperCreatedEvent on the event bus reloads the list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.Grade2
import com.ll100.leaf.model.Paper
import com.ll100.leaf.model.RowData
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.request.CoursewareSearchRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.utils.EventBusHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_cart_list_grade)
class CartListByGradeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

  val sortLayout: LinearLayout by bindView(R.id.sort_layout)
  val sortTextView: TextView by bindView(R.id.sort_text)
  val filterLayout: LinearLayout by bindView(R.id.filter_layout)
  val filterTextView: TextView by bindView(R.id.filter_text)
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val dividerView: View by bindView(R.id.divider_view)

  /**
   * Set from the fragment arguments in onViewReady; reading either one earlier throws.
   */
  lateinit var teachership: Teachership
  lateinit var filter: String
  var grade: Grade2? = null
    private set
  /**
   * Keeps every page received since the last reload; loadMore only reads the last entry's rowId to
   * ask for the rows that follow it.
   */
  val gradePages = mutableListOf<RowData<Paper>>()
  val cartItems = mutableListOf<Paper>()
  /**
   * The in-flight request, shared by reloadList and loadMore.
   */
  private var subscription: Disposable? = null

  internal lateinit var cartAdapter: TestPaperCartAdapter

  val sortOptions = listOf("created_at" to "按时间排序", "grade" to "按年级排序")
  var sortField = "created_at"

  /**
   * Disposing drops the pending callbacks, so the old request's page is never added to cartItems
   * or the adapter.
   */
  private fun cancelRequest() {
    if (subscription != null && !subscription!!.isDisposed()) {
      subscription!!.dispose()
    }
  }

  /**
   * A null list counts as size 0. With PAGE_SIZE 100, a page of 40 calls loadMoreEnd and stops
   * paging, while a full page of 100 calls loadMoreComplete so scrolling to the bottom can request
   * the next page.
   */
  private fun showCartItems(refresh: Boolean, list: ArrayList<Paper>?) {
    val size = list?.size ?: 0
    when {
      refresh -> cartAdapter.setNewData(list)
      else -> {
        if (list != null && size > 0) {
          cartAdapter.addData(list)
        }
      }
    }
    // A short page means there is nothing more to load
    if (size < Companion.PAGE_SIZE) {
      cartAdapter.loadMoreEnd(refresh)
    } else {
      cartAdapter.loadMoreComplete()
    }
  }

  private fun loadMore() {
    cancelRequest()

    // Builds the same query as reloadList plus the before-row cursor; with no pages loaded yet the
    // cursor is null.
    val request = CoursewareSearchRequest()
        .also {
          it.setPath()
          it.setSubjectId(teachership.subjectId)
          it.setFilter(filter)
          it.setGrouping(grade?.name)
          it.setBeforeRowId(gradePages.lastOrNull()?.rowId)
          it.setSort(sortField)
          it.setLimit(Companion.PAGE_SIZE)
        }
    subscription = accountActivity().request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          gradePages.add(it)
          cartItems.addAll(it.data)
          showCartItems(false, it.data)
        }, {
          // Lets the adapter's load-more footer show the failure.
          cartAdapter.loadMoreFail()
          accountActivity().showError(it)
        })
  }

  private fun finishRefresh(hasMore: Boolean) {
    // Posted to the UI thread because the adapter and refresh spinner are view state.
    accountActivity().runOnUiThread {
      swipeRefreshLayout.isRefreshing = false
      cartAdapter.setEnableLoadMore(hasMore)
      cartAdapter.notifyDataSetChanged()
    }
  }

  private fun reloadList() {
    cancelRequest()
    // Turned off while reloading because a load-more request would call cancelRequest and drop
    // this reload.
    cartAdapter.setEnableLoadMore(false)

    val request = CoursewareSearchRequest()
        .also {
          it.setPath()
          it.setSubjectId(teachership.subjectId)
          it.setFilter(filter)
          it.setGrouping(grade?.name)
          it.setLimit(Companion.PAGE_SIZE)
          it.setSort(sortField)
        }
    subscription = accountActivity().request(request)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          // The lists are cleared only on success, so a failed reload leaves the previous rows and
          // cursor in place.
          cartItems.clear()
          gradePages.clear()
          cartItems.addAll(it.data)
          gradePages.add(it)
          cartAdapter.setEnableLoadMore(true)
          finishRefresh(true)
          showCartItems(true, it.data)
          showEmptyView()
        }, {
          // On failure the spinner is stopped and paging is re-enabled, but the old data stays.
          swipeRefreshLayout.isRefreshing = false
          cartAdapter.setEnableLoadMore(true)
          accountActivity().showError(it)
        })
  }

  override fun onRefresh() {
    reloadList()
  }


  fun triggerRefresh() {
    // Posting queues the work on the view's thread, so the spinner and reload start after the
    // current event or layout pass.
    swipeRefreshLayout.post(object : Runnable {
      override fun run() {
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
      }
    })
  }

  override fun onLoadMoreRequested() {
    loadMore()
  }

  /**
   * The empty view is only set when the reloaded list has no items.
   */
  fun showEmptyView() {
    if (cartItems.isEmpty()) {
      val inflater = accountActivity().layoutInflater
      val cartEmptyView = inflater.inflate(R.layout.cart_empty_view, recyclerView.parent as ViewGroup, false)
      cartAdapter.setEmptyView(cartEmptyView)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    super.onActivityResult(requestCode, resultCode, intent)

    if (resultCode != Activity.RESULT_OK) return
    // Only successful results from the grade picker are handled; other results are ignored.
    if (requestCode != GRADE_REQUEST_CODE) return

    // A missing or non-Grade2 extra becomes null, which means all grades.
    val selected = intent?.getSerializableExtra("grade") as? Grade2
    // Reloads only when the selection differs from the current grade, compared with Grade2
    // equality.
    if (selected != grade) {
      grade = selected
      filterTextView.text = grade?.name ?: "全部年级"
      triggerRefresh()
    }

  }

  override fun onDestroy() {
    // Matches the registration in onViewReady; without it the bus would keep delivering events to a
    // destroyed fragment.
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  @Subscribe
  fun onEventMainThread(testPaperCreated: TestPaperCreatedEvent) {
    reloadList()
  }

  @Throws(AccountInvalidException::class)
  override fun onViewReady() {
    // Must be paired with the unregister in onDestroy.
    EventBusHelper.instance.registerSubscriber(this)
    teachership = arguments!!.getSerializable("teachership") as Teachership
    filter = arguments!!.getString("filter")!!

    val context = accountActivity()

    recyclerView.layoutManager = LinearLayoutManager(context)

    swipeRefreshLayout.setOnRefreshListener(this)
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }

    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Pull-to-refresh only works while the list is scrolled to its top
        val canScrollUp = recyclerView.canScrollVertically(-1)
        swipeRefreshLayout.isEnabled = !canScrollUp
        dividerView.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
      }
    })

    // The adapter is built over cartItems, the same list the request callbacks fill.
    cartAdapter = TestPaperCartAdapter(cartItems, accountActivity(), teacher, teachership)
    cartAdapter.setLoadMoreView(LoadMoreView())
    cartAdapter.setOnLoadMoreListener(this, recyclerView)

    recyclerView.setAdapter(cartAdapter)

    sortLayout.setOnClickListener {
      AlertDialog.Builder(accountActivity())
          .setTitle("请选择排序")
          .setItems(sortOptions.map { it.second }.toTypedArray(), { _, it ->
            sortField = sortOptions[it].first
            sortTextView.text = sortOptions[it].second
            triggerRefresh()
          })
          .show()
    }

    filterLayout.setOnClickListener {
      // The current grade is passed so the picker can start from it; the choice comes back through
      // onActivityResult.
      startActivityForResult(accountActivity().intentFor<CartSelectGradeActivity>("grade" to grade), GRADE_REQUEST_CODE)
    }
  }

  companion object {
    fun newInstance(filter: String, teachership: Teachership): CartListByGradeFragment {
      val args = bundleOf("filter" to filter, "teachership" to teachership)

      val fragment = CartListByGradeFragment()
      fragment.arguments = args
      return fragment
    }

    /**
     * Used both as the request limit and as the threshold for deciding that the last page has
     * arrived.
     */
    private val PAGE_SIZE = 100

    val GRADE_REQUEST_CODE = 101
  }
}
