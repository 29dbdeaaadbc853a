package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SuiteBoxRequest
import com.ll100.leaf.model2.Courseware
import com.ll100.leaf.model2.Exercise
import com.ll100.leaf.model2.QuestionInterpretation
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.widget.LoadMoreView
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitGroup
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView

/**
 * Base screen for picking questions to add to a cart, listed page by page; subclasses supply the
 * question request, and the schoolbook must arrive in the "schoolbook" argument.
 */
open class TeacherCartAddFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    val pageSize = 10
    lateinit var cartAddFilterRecycleAdapter: CartAddListAdapter
    lateinit var schoolbook: Schoolbook

    var knowledges = mutableListOf<KnowledgePoint>()

    var cartSummary: Unit2? = null
    var cartDetail: UnitGroup? = null
    var cartPaper: QuestionCategory? = null
    var catalog: Courseware? = null

    private var requestDisposable: Disposable? = null

    val questions = mutableListOf<QuestionInterpretation>()
    var suiteGroups: List<Exercise> = ArrayList()
    val cartItems = mutableListOf<CartState>()

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    val dividerView: View by bindView(R.id.divider_view)

    override fun onRefresh() {
        // Cancels any pending load-more or earlier refresh first so its page cannot be appended
        // after the list has been reset, nor replace it.
        disposeRequest()
        cartAddFilterRecycleAdapter.setEnableLoadMore(false)
        requestDisposable = requestQuestionBoxes()
            .flatMap { boxes ->
                questions.clear()
                questions.addAll(boxes)
                val suiteIds = questions.mapNotNull { it.question.suiteId }
                requestSuiteQuestions(suiteIds)
            }
            .observeOn(AndroidSchedulers.mainThread())
            // Not on a cancel: the spinner and the empty view are the refresh's that cancelled it.
            .doOnTerminate {
                showEmptyView()
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe({
                this.suiteGroups = it
                this.cartItems.clear()
                this.cartItems.addAll(buildCartItems())
                cartAddFilterRecycleAdapter.setEnableLoadMore(true)
                updateAdapterOnUi(isRefresh = true)
                applyCartItems(isRefresh = true)
            }, {
                cartAddFilterRecycleAdapter.setEnableLoadMore(true)
                baseActivity().showError(it)
            })
    }

    // The base fragment has no question source; subclasses supply the paged request.
    open fun requestQuestionBoxes(lastInterpretation: QuestionInterpretation? = null): Observable<out List<QuestionInterpretation>> {
        return Observable.empty()
    }

    /**
     * Switching schoolbook clears every filter, since knowledge points and units belong to the
     * previous book.
     */
    open fun changeSchoolbook(schoolbook: Schoolbook) {
        this.schoolbook = schoolbook
        knowledges = ArrayList()
        cartSummary = null
        cartDetail = null
        cartPaper = null
        catalog = null
        refreshData()
    }

    /**
     * Builds one cart entry per loaded standalone question and one per suite, at the first of its
     * loaded questions.
     */
    fun buildCartItems(): MutableList<CartState> {
        val result = mutableListOf<CartState>()

        for (questionItem in questions) {
            val question = questionItem.question

            if (question.suiteId != null) {
                if (result.any { it.testPaper?.id == question.suiteId }) continue
                val item = CartState()
                item.questions = mutableListOf(question)

                val group = suiteGroups.firstOrNull { it.suite.id == question.suiteId }

                item.testPaper = group?.suite
                // Replaces the single question set just above with the suite's own questions; when
                // no matching suite group came back, the entry ends up with no questions.
                item.questions = group?.questions ?: mutableListOf()
                item.answers = group?.let { it.interpretation
                    ?.detailsById(item.questions.map { it.toV3() })
                } ?: mutableListOf()

                item.acceptStatus(group?.let { it.interpretation?.findSuiteDetail(it.suite.id) })
                result.add(item)
            } else {
                val item = CartState()

                item.questions = mutableListOf(question)

                // Standalone questions take their answer details from their own interpretation
                // rather than from a suite group.
                item.answers = questionItem.interpretation.detailsById(item.questions.map { it.toV3() })

                result.add(item)
            }
        }

        return result
    }

    private fun disposeRequest() {
        requestDisposable?.let {
            if (!it.isDisposed) it.dispose()
        }
    }

    private fun applyCartItems(isRefresh: Boolean, pageItems: List<CartState> = cartItems, size: Int = questions.size) {
        // A refresh replaces the adapter data; a load-more appends its page to cartItems, the
        // adapter's list, and only when something came back.
        if (isRefresh) {
            cartAddFilterRecycleAdapter.setNewData(cartItems)
        } else if (pageItems.isNotEmpty()) {
            cartAddFilterRecycleAdapter.addData(pageItems)
        }

        // A page of fewer questions than pageSize means no older rows remain; with pageSize 10, a
        // page of 7 ends paging, while a full page of 10 keeps load-more open.
        if (size < pageSize) {
            cartAddFilterRecycleAdapter.loadMoreEnd(isRefresh)
        } else {
            cartAddFilterRecycleAdapter.loadMoreComplete()
        }
    }

    /**
     * Skips the suite request when no loaded question belongs to a suite, so a page of standalone
     * questions needs only one round trip.
     */
    private fun requestSuiteQuestions(suiteIds: List<Long>): Observable<out List<Exercise>> {
        if (suiteIds.isEmpty()) return Observable.just(ArrayList())
        val request = SuiteBoxRequest().also {
            it.setSuiteBoxesPath()
            it.addSuiteIds(suiteIds)
        }
        return baseActivity().request(request)
    }

    private fun updateAdapterOnUi(isRefresh: Boolean) {
        baseActivity().runOnUiThread {
            swipeRefreshLayout.isRefreshing = false
            cartAddFilterRecycleAdapter.setEnableLoadMore(isRefresh)
            cartAddFilterRecycleAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Load-more request: passes the last loaded question as the cursor so the next page continues
     * from there.
     */
    override fun onLoadMoreRequested() {
        disposeRequest()

        requestDisposable = requestQuestionBoxes(questions.lastOrNull())
            .flatMap { boxes ->
                // The page's suites are fetched as on a refresh, so its suite questions have theirs.
                requestSuiteQuestions(boxes.mapNotNull { it.question.suiteId }).map { boxes to it }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (boxes, groups) ->
                // The new questions are appended and only the entries after the adapter's go to
                // it; a suite already listed gets none.
                questions.addAll(boxes)
                suiteGroups = suiteGroups + groups
                applyCartItems(isRefresh = false, pageItems = buildCartItems().drop(cartAddFilterRecycleAdapter.data.size), size = boxes.size)
            }, {
                cartAddFilterRecycleAdapter.loadMoreFail()
                baseActivity().showError(it)
            })
    }

    fun showEmptyView() {
        if (questions.isEmpty()) {
            val contentView = baseActivity().layoutInflater.inflate(R.layout.filter_empty_view, recyclerView.parent as ViewGroup, false)
            cartAddFilterRecycleAdapter.setEmptyView(contentView)
        }
    }

    open fun refreshData() {
        // Posted so the spinner is set and the load starts after the layout is ready; this also
        // lets onViewReady create the adapter before onRefresh uses it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    @Throws(AccountInvalidException::class)
    override fun onViewReady() {
        super.onViewReady()

        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
        recyclerView.layoutManager = LinearLayoutManager(baseActivity())
        swipeRefreshLayout.setOnRefreshListener(this)

        // Called before the adapter is assigned; this relies on the posted refresh running later.
        refreshData()

        cartAddFilterRecycleAdapter = CartAddListAdapter(cartItems, baseActivity(), schoolbook)
        cartAddFilterRecycleAdapter.setLoadMoreView(LoadMoreView())
        cartAddFilterRecycleAdapter.setOnLoadMoreListener(this, recyclerView)

        if (cartItems.isEmpty()) {
            val contentView = baseActivity().layoutInflater.inflate(R.layout.filter_empty_view, recyclerView.parent as ViewGroup, false)
            cartAddFilterRecycleAdapter.setEmptyView(contentView)
        }
        recyclerView.adapter = cartAddFilterRecycleAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is allowed only at the top of the list, and the divider shows
                // only once the list has scrolled away from the top.
                val isTop = !recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = isTop
                dividerView.visibility = if (isTop) View.INVISIBLE else View.VISIBLE
            }
        })
    }
}
