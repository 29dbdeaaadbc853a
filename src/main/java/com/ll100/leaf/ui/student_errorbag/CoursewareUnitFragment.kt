/*
 * Shows the error-bag textbook statistics for one subject, and an optional semester, as selectable
 * rows, and keeps the host SelectQuestionContainerActivity's coursewareIds equal to the selection.
 * The arguments bundle from newInstance is read in onInitialize, while the host activity is
 * captured in onViewReady. onRefresh sends ErrorbagTextbookStatRequest and passes the resulting
 * SchoolbookTextbooks list straight to renderCoursewares, without the grouping step the category
 * list uses. toggleSelection edits coursewareIds by id and copies the whole list into the host
 * after each tap.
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
import com.ll100.leaf.model.SchoolbookTextbooks
import com.ll100.leaf.model.Subject
import com.ll100.leaf.request.ErrorbagTextbookStatRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_errorbag_unit_module)
class CoursewareUnitFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var subject: Subject
    lateinit var parent: SelectQuestionContainerActivity
    private var semester: Campaign? = null
    private val recyclerViewDelegate = bindView<RecyclerView>(R.id.list)
    private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(R.id.errorbag_swipe_refresh_layout)
    val recyclerView: RecyclerView by recyclerViewDelegate
    val swipeRefreshLayout: SwipeRefreshLayout by swipeRefreshLayoutDelegate
    /**
     * Not cleared on refresh, so selections persist because every new adapter is given this same
     * list.
     */
    val coursewareIds = ArrayList<Long>()

    companion object {
        // The key strings must match those read back in onInitialize.
        fun newInstance(type: String, semester: Campaign?, subject: Subject): CoursewareUnitFragment {
            val fragment = CoursewareUnitFragment()
            fragment.arguments = bundleOf(
                "type" to type,
                "semester" to semester,
                "subject" to subject
            )
            return fragment
        }
    }

    private fun renderCoursewares(coursewares: ArrayList<SchoolbookTextbooks>) {
        appActivity().runOnUiThread(Runnable {
            // A new adapter is built on each load; its callback toggles by courseware id.
            val adapter = TextbookStatsAdapter(coursewares, appActivity(), coursewareIds, this@CoursewareUnitFragment::toggleSelection)
            recyclerView.adapter = adapter
            if (coursewares.isEmpty()) {
                // Inflated against the RecyclerView's parent with attachToRoot false, so layout
                // params resolve without attaching the view there.
                val view = appActivity().layoutInflater.inflate(R.layout.errorbag_empty_view, (recyclerView.parent as ViewGroup), false)
                adapter.setEmptyView(view)
            }
        })
    }

    /**
     * With coursewareIds [5], tapping 5 empties the list and tapping 8 gives [5, 8].
     */
    private fun toggleSelection(id: Long) {
        if (coursewareIds.contains(id)) {
            coursewareIds.remove(id)
        } else {
            coursewareIds.add(id)
        }
        // The host's list is replaced wholesale, so it matches coursewareIds after every tap.
        parent.coursewareIds.clear()
        parent.coursewareIds.addAll(coursewareIds)
        // Rebinds every row so the changed check state is drawn.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onRefresh() {
        val hostActivity = appActivity()
        val request = ErrorbagTextbookStatRequest()
        request.setPath()
        request.setSemesterAndSubjectIds(semester?.id, subject.id)
        // The success and error subscribers each turn the spinner off themselves.
        hostActivity.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                swipeRefreshLayout.isRefreshing = false
                renderCoursewares(it)
            }, Consumer {
                swipeRefreshLayout.isRefreshing = false
                // On error the previous adapter and rows stay in place.
                appActivity().showError(it)
            })
    }

    private fun reloadIfConnected() {
        // The posted first load may run after the fragment has been detached.
        if (!isAdded) return
        onRefresh()
    }

    override fun onVisible() {
        // Tells the host the courseware selection is the active one before base handling.
        parent.tag = SelectQuestionContainerActivity.SelectionTag.courseware
        super.onVisible()
    }

    override fun onInitialize() {
        arguments!!.getString("type")!!
        semester = arguments!!.getSerializable("semester") as? Campaign
        subject = arguments!!.getSerializable("subject") as Subject
    }

    override fun onViewReady() {
        // parent is assigned here rather than in onInitialize, so toggleSelection and
        // onVisible depend on onViewReady having run first.
        parent = activity as SelectQuestionContainerActivity
        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Deferred until the layout is attached so the spinner is visible during the first load.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            reloadIfConnected()
        }
    }

}
