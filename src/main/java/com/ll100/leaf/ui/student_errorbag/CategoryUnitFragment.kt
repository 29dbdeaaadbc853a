/*
 * Shows the error-bag question categories for one subject, and an optional semester, as grouped
 * rows the user can select, and keeps the host SelectQuestionContainerActivity's categoryIds equal
 * to that selection. onInitialize reads back the bundle written by newInstance and captures the
 * host activity. onViewReady wires pull-to-refresh and posts a first load. onRefresh fetches
 * categories, regroups them into the shared categories list and passes them to renderCategories,
 * which builds a new adapter. toggleSelection edits selectedIds and copies it into the host after
 * every tap.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionCategoryGroup
import com.ll100.leaf.model.Subject
import com.ll100.leaf.request.ErrorbagStatRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_errorbag_unit_module)
class CategoryUnitFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var subject: Subject
    lateinit var parent: SelectQuestionContainerActivity
    /**
     * Null when no semester was passed, in which case a null semester id goes into the request.
     */
    private var semester: Campaign? = null
    private val recyclerViewDelegate = bindView<RecyclerView>(R.id.list)
    private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(R.id.errorbag_swipe_refresh_layout)
    val recyclerView: RecyclerView by recyclerViewDelegate
    val swipeRefreshLayout: SwipeRefreshLayout by swipeRefreshLayoutDelegate
    /**
     * Reused across refreshes: cleared and refilled in onRefresh rather than replaced.
     */
    val categories = ArrayList<QuestionCategoryGroup>()
    /**
     * Never cleared on refresh, so a selection survives pull-to-refresh because each new adapter
     * is given this same list.
     */
    val selectedIds = ArrayList<Long>()

    companion object {
        // The key strings must match the ones onInitialize reads back with getSerializable.
        fun newInstance(type: String, semester: Campaign?, subject: Subject): CategoryUnitFragment {
            val fragment = CategoryUnitFragment()
            fragment.arguments = bundleOf(
                "type" to type,
                "semester" to semester,
                "subject" to subject
            )
            return fragment
        }
    }

    private fun renderCategories(categories: ArrayList<QuestionCategoryGroup>) {
        // The caller already observes on the main thread, where runOnUiThread runs the block at
        // once.
        appActivity().runOnUiThread(Runnable {
            val adapter = CategoryGroupAdapter2(categories, this@CategoryUnitFragment::toggleSelection, appActivity(), selectedIds)
            recyclerView.adapter = adapter
            if (categories.isEmpty()) {
                // Inflated against the RecyclerView's parent with attachToRoot false, so layout
                // params resolve without adding the view to that parent.
                val view = appActivity().layoutInflater.inflate(R.layout.errorbag_empty_view, (recyclerView.parent as ViewGroup), false)
                adapter.setEmptyView(view)
            }
            swipeRefreshLayout.isRefreshing = false
        })
    }

    private fun toggleSelection(category: QuestionCategory) {
        val id = category.id
        // With selectedIds [3, 7], tapping 7 leaves [3] and tapping 9 gives [3, 9].
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
        // Replaces the host's whole list rather than applying the single change, so the two stay
        // identical.
        parent.categoryIds.clear()
        parent.categoryIds.addAll(selectedIds)
        // Forces every row to rebind so the toggled check state is redrawn.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun fetchCategories(): Observable<ArrayList<QuestionCategory>> {
        val hostActivity = appActivity()
        val request = ErrorbagStatRequest()
        request.setPath()
        request.setSemesterAndSubject(semester?.id, subject.id)
        // Nothing is requested until onRefresh subscribes.
        return hostActivity.request(request)
    }

    override fun onRefresh() {
        // doFinally stops the spinner on success, on error and on disposal.
        fetchCategories()
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe(Consumer {
                // Incoming categories 1(A), 2(B), 3(A) become two groups: A with [1, 3], then B
                // with [2].
                categories.clear()
                // Group the categories by their group name, keeping the order they arrived in
                it.groupBy { it.group }.forEach { (group, list) ->
                    categories.add(QuestionCategoryGroup(group, list))
                }
                renderCategories(categories)
            }, Consumer {
                // On failure categories keeps its previous contents and the old adapter stays in
                // place.
                appActivity().showError(it)
            })
    }

    fun reloadIfConnected() {
        // The refresh posted from onViewReady can run after the fragment has been detached, and
        // appActivity() needs an attached fragment.
        if (!isAdded) return
        onRefresh()
    }

    override fun onVisible() {
        // Records which selection tab is showing before the base class handles visibility.
        parent.tag = SelectQuestionContainerActivity.SelectionTag.category
        super.onVisible()
    }

    override fun onInitialize() {
        // Set here, before onViewReady, so toggleSelection and onVisible can use it.
        parent = activity as SelectQuestionContainerActivity
        arguments!!.getString("type")!!
        semester = arguments!!.getSerializable("semester") as? Campaign
        subject = arguments!!.getSerializable("subject") as Subject
    }

    override fun onViewReady() {
        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Posting waits until the layout is attached, so the spinner actually appears before the
        // load starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            reloadIfConnected()
        }
    }

}
