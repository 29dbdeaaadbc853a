/*
 * Fragment that lists HomeworkSet cards for one filter, paged through WorkathonerInfosRequest.
 * Pull-to-refresh, and an automatic refresh when the fragment becomes visible with stale data,
 * reload the first page. A refresh replaces workathonerInfos, posts a HomeworkSnapshot and records
 * refreshTime. Load-more asks for rows before the last loaded rowId and appends them. Both kinds
 * of request share one disposable, which is disposed before each new request so an older response
 * cannot land after a newer one. onInitialize must run before onViewReady, because the adapter and
 * every query use filter.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkSet
import com.ll100.leaf.model.HomeworkSnapshot
import com.ll100.leaf.request.WorkathonerInfosRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.CommonLoadMoreView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import viewbinding.bindView

@Version(R.layout.fragment_homework_list)
class StudentWorkoutConstants : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Created in onViewReady; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var workathonerRecycleAdapter: WorkathonCardAdapter
    /**
     * Holds the one in-flight refresh or load-more subscription.
     */
    private var disposable: Disposable? = null
    /**
     * parentContainer.lastUpdated as captured at the last successful refresh; while it is null,
     * onVisible always refreshes.
     */
    var refreshTime: DateTime? = null
    /**
     * Cleared and refilled on refresh and appended to on load-more; its last rowId is the cursor
     * for the next page, and its emptiness decides the empty view.
     */
    val workathonerInfos: MutableList<HomeworkSet> = mutableListOf()
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_swipe_refresh_layout)
    /**
     * Read from the "filter" argument in onInitialize.
     */
    lateinit var filter: String

    /**
     * Builds a request with the shared paging fields, then runs block with the request as receiver
     * so callers can add or override fields; a null block keeps the defaults.
     */
    private fun buildQuery(block: (WorkathonerInfosRequest.() -> Unit)?): WorkathonerInfosRequest {
        val query = WorkathonerInfosRequest()
        query.prepare()
        query.setFilter(filter)
        query.setLimit(pageSize)
        query.setWorkathonSubjectId(parentContainer.subject?.id)

        block?.let { query.it() }

        return query
    }

    private fun cancelPendingRequest() {
        // takeIf skips a subscription that has already finished or been cancelled; null means no
        // request was started yet.
        disposable?.takeIf { !it.isDisposed }?.dispose()
    }

    /**
     * On refresh the adapter data is replaced even by a null or empty page, while on load-more
     * only a non-empty page is appended. A page shorter than pageSize marks the end: with pageSize
     * 10, 7 rows end loading, while 10 rows let the adapter ask for another page.
     */
    private fun renderWorkathoners(isRefresh: Boolean, workathoners: List<HomeworkSet>?) {
        val size = workathoners?.size ?: 0
        if (isRefresh) {
            this@StudentWorkoutConstants.workathonerRecycleAdapter.setNewData(workathoners)
        } else if (size > 0) {
            this@StudentWorkoutConstants.workathonerRecycleAdapter.addData(workathoners!!)
        }

        if (size < pageSize) {
            this.workathonerRecycleAdapter.loadMoreEnd(isRefresh)
        } else {
            this.workathonerRecycleAdapter.loadMoreComplete()
        }
    }

    override fun onLoadMoreRequested() {
        loadMore()
    }

    private fun loadMore() {
        cancelPendingRequest()
        // Cursor paging: the request asks for rows before the rowId of the last loaded item, with
        // a null id when nothing is loaded.
        disposable = appActivity().request(buildQuery {
            setBeforeRowId(workathonerInfos.lastOrNull()?.rowId)
            setWorkathonSubjectId(parentContainer.subject?.id)
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    workathonerInfos.addAll(response.list)
                    // The list is extended before rendering, so the next load-more uses this
                    // page's last rowId.
                    renderWorkathoners(false, response.list)
                }, { error ->
                    workathonerRecycleAdapter.loadMoreFail()
                    appActivity().showError(error)
                })
    }

    override fun onRefresh() {
        cancelPendingRequest()
        // Stops a scroll from starting a cursor request against a list that is about to be
        // cleared.
        workathonerRecycleAdapter.setEnableLoadMore(false)
        disposable = appActivity().request(buildQuery(null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    workathonerInfos.clear()
                    workathonerInfos.addAll(response.list)

                    workathonerRecycleAdapter.setEnableLoadMore(true)
                    // The true argument is passed on to setEnableLoadMore, and the call also stops
                    // the spinner.
                    finishRefresh(true)

                    // Storing the container's timestamp lets onVisible skip reloading until
                    // lastUpdated moves past it; the snapshot also reports whether a subject is
                    // selected.
                    refreshTime = parentContainer.lastUpdated
                    EventBus.getDefault().post(HomeworkSnapshot(response, parentContainer.subject != null, refreshTime!!))
                    renderWorkathoners(true, response.list)
                    showEmptyView()
                }, { error ->
                    swipeRefreshLayout.setRefreshing(false)
                    workathonerRecycleAdapter.setEnableLoadMore(true)
                    appActivity().showError(error)
                })
    }

    fun showEmptyView() {
        // Installs the empty view only when no rows were loaded.
        if (workathonerInfos.isEmpty()) {
            val inflater = appActivity().layoutInflater
            val parent = recyclerView.parent as ViewGroup
            // Inflating against the RecyclerView's parent with attachToRoot false gives the view
            // that parent's layout params without adding it there.
            val emptyView = inflater.inflate(R.layout.homework_empty_view, parent, false)
            workathonerRecycleAdapter.setEmptyView(emptyView)
        }
    }

    /**
     * Posted to the UI thread, so stopping the spinner and notifying the adapter run in order on
     * the main thread even when called from elsewhere.
     */
    private fun finishRefresh(isLastPage: Boolean) = appActivity().runOnUiThread {
        swipeRefreshLayout.setRefreshing(false)
        workathonerRecycleAdapter.setEnableLoadMore(isLastPage)
        workathonerRecycleAdapter.notifyDataSetChanged()
    }

    override fun onVisible() {
        super.onVisible()
        // Reload when the container holds newer data than the last refresh
        if (refreshTime == null || refreshTime!! < parentContainer.lastUpdated) {
            autoRefresh()
        }
    }

    fun autoRefresh() {
        // setRefreshing(true) only shows the spinner and does not fire the listener, so onRefresh
        // is called directly; posting defers both until the view's queued work runs.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    /**
     * The cast throws ClassCastException unless this fragment is hosted inside a
     * HomeworkContainerFragment.
     */
    val parentContainer: HomeworkContainerFragment
        get() = parentFragment as HomeworkContainerFragment

    override fun onInitialize() {
        // Both !! throw if the fragment was built without arguments or without a "filter" string,
        // which newInstance supplies.
        filter = arguments!!.getString("filter")!!
    }

    override fun onViewReady() {
        swipeRefreshLayout.setOnRefreshListener(this)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // openHomework is the callback the cards use when a courseware is chosen.
        workathonerRecycleAdapter = WorkathonCardAdapter(workathonerInfos, filter, this::openHomework, activity!!)

        workathonerRecycleAdapter.setLoadMoreView(CommonLoadMoreView())
        // Passing recyclerView lets the adapter call onLoadMoreRequested as the list nears its
        // end.
        workathonerRecycleAdapter.setOnLoadMoreListener(this, recyclerView)

        recyclerView.adapter = workathonerRecycleAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true when content lies above the top, so
                // pull-to-refresh works only at the top, and the container's divider shows only
                // while scrolled down.
                val canScrollUp = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.setEnabled(!canScrollUp)
                parentContainer.dividerView.visibility = if (canScrollUp) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    /**
     * Chooses the activity by courseware type, checking test paper, listen, reference, repeat and
     * speech in that order. Each activity receives the set's workathon, the courseware, and its
     * paper looked up by courseware id, under the same three extra keys; any other type only shows
     * a message.
     */
    fun openHomework(workathonerInfo: HomeworkSet, homework3: Courseware) {
        if (homework3.isTestPaper()) {
            startActivity(appActivity().intentFor<TestPaperActivity>(
                    "workathon3" to workathonerInfo.workathon,
                    "homework3" to homework3,
                    "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            ))
        } else if (homework3.isListenText()) {
            startActivity(appActivity().intentFor<ListenTextActivity>(
                    "workathon3" to workathonerInfo.workathon,
                    "homework3" to homework3,
                    "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            ))
        } else if (homework3.isReference()) {
            startActivity(appActivity().intentFor<ReferenceActivity>(
                    "workathon3" to workathonerInfo.workathon,
                    "homework3" to homework3,
                    "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            ))
        } else if (homework3.isRepeatText()) {
            startActivity(appActivity().intentFor<RepeatTextActivity>(
                    "workathon3" to workathonerInfo.workathon,
                    "homework3" to homework3,
                    "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            ))
        } else if (homework3.isSpeechText()) {
            startActivity(appActivity().intentFor<SpeechTextActivity>(
                    "workathon3" to workathonerInfo.workathon,
                    "homework3" to homework3,
                    "homeworkPaper3" to workathonerInfo.findHomeworkPaper(homework3.id)
            ))
        } else {
            appActivity().showMessage("暂不支持此类型作业!")
        }
    }

    companion object {
        /**
         * One value shared by all instances, used both as the request limit and as the end-of-list
         * threshold in renderWorkathoners.
         */
        private var pageSize = 10

        fun getPageSize(): Int {
            return pageSize
        }

        /**
         * Stores the filter in the arguments bundle that onInitialize reads back.
         */
        fun newInstance(filter: String) = StudentWorkoutConstants().apply {
            arguments = bundleOf("filter" to filter)
        }
    }

}
