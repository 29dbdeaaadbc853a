/*
 * Loads per-unit errorbag statistics for one subject and an optional semester and shows them in a
 * pull-to-refresh list. onViewReady reads both values from the arguments set by newInstance, then
 * posts the first refresh. onRefresh sends ErrorbagUnitModuleStatRequest. On success,
 * updateCategories installs a new UnitModuleStatsAdapter2 and stops the spinner; on failure, the
 * spinner is stopped and the error is shown. Tapping a unit opens RecordPageActivity, or shows
 * ParentReminderDialog when the account is not subscribed to the subject's ticket code.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.SchoolbookUnitSummary
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.model.UnitSummary
import com.ll100.leaf.model.User
import com.ll100.leaf.request.ErrorbagUnitModuleStatRequest
import com.ll100.leaf.dialog.ParentReminderDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.startActivity

@app.metadata.Version(R.layout.fragment_errorbag_textbook)
class StudentErrorbagFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null when the arguments hold no Campaign; the request then gets a null semester id and the
     * record page gets a null semester.
     */
    private var semester: Campaign? = null

    lateinit var subject: Subject
    lateinit var parentView: StudentErrorbagActivity
    lateinit var account: User

    override fun onViewReady() {
        // The safe cast turns a missing or null "semester" entry into null, while the plain cast
        // for "subject" throws if that entry is absent.
        semester = arguments!!.getSerializable("semester") as? Campaign
        subject = arguments!!.getSerializable("subject") as Subject

        // Throws unless the host is a StudentErrorbagActivity, whose dividerView the scroll
        // listener toggles.
        parentView = activity as StudentErrorbagActivity
        recyclerView.layoutManager = LinearLayoutManager(activity)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the view is laid out, so the spinner is visible
        // before the request starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            requestRefresh()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is only allowed while the list is at its top
                val isListViewTop = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !isListViewTop
                parentView.dividerView.visibility = if (isListViewTop) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    private fun requestRefresh() {
        // Returns without posting anything while initialized is false.
        if (!initialized) {
            return
        }
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        baseActivity().request(ErrorbagUnitModuleStatRequest().apply {
            setPath()
            setSemesterAndSubjectIds(semester?.id, subject.id)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data: List<SchoolbookUnitSummary> -> updateCategories(data) }) { e: Throwable ->
                    baseActivity().dismissDialog()
                    // On failure the spinner is reset here, so the user can pull again.
                    swipeRefreshLayout.isRefreshing = false
                    baseActivity().showError(e)
                }
    }

    private fun updateCategories(categories: List<SchoolbookUnitSummary>) {
        baseActivity().runOnUiThread {
            // Each refresh replaces the adapter instead of updating the old one, so the list shows
            // only the latest response.
            val unitModuleStatAdapter2 = UnitModuleStatsAdapter2(categories, baseActivity()) { unit, summaryDetail ->
                handleUnitClick(unit, summaryDetail)
            }
            recyclerView.adapter = unitModuleStatAdapter2
            // The empty view is attached only when the response has no units.
            if (categories.isEmpty()) {
                val emptyView = baseActivity().layoutInflater.inflate(com.ll100.bang_talk.R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
                unitModuleStatAdapter2.setEmptyView(emptyView)
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun handleUnitClick(unit: Unit2, summaryDetail: UnitSummary) {
        val ticketCode = subject.ticketCode
        val isSubscribed = account.subscribed(ticketCode)
        if (!isSubscribed) {
            ParentReminderDialog(baseActivity(), baseActivity().currentUser, account, ticketCode).show()
        } else {
            // The extras pass the unit, its id, its error count, the subject, the possibly null
            // semester and the unit's page cache key to the record page.
            baseActivity().startActivity<RecordPageActivity>(
                    Pair("heading", unit),
                    Pair("unitId", unit.id),
                    Pair("errorCount", summaryDetail.count),
                    Pair("subject", subject),
                    Pair("semester", semester),
                    Pair("pageCachedKey", unit.pageCachedKey()))
        }
    }

    val recyclerView: RecyclerView by bindView(R.id.list)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)

    companion object {
        fun newInstance(semester: Campaign?, subject: Subject): StudentErrorbagFragment {
            return StudentErrorbagFragment().apply {
                // The bundle keys must match the names read in onViewReady; semester may be stored
                // as null.
                arguments = bundleOf("semester" to semester, "subject" to subject)
            }
        }
    }
}
