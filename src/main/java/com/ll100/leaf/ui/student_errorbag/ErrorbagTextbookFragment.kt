/*
 * Shows error-bag statistics for one subject, and an optional semester, in a pull-to-refresh list.
 * Tapping an entry opens its record page. onViewReady reads the arguments set by newInstance,
 * wires the refresh and scroll listeners, and posts the first load. Each onRefresh sends one
 * ErrorbagTextbookStatRequest and passes the result to showRecords, which replaces the adapter and
 * stops the spinner. Taps go through openCourseware, which needs the account supplied by
 * bindAccount to check the subject's subscription.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareStat
import com.ll100.leaf.model.SchoolbookTextbooks
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.User
import com.ll100.leaf.request.ErrorbagTextbookStatRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@Version(R.layout.fragment_errorbag_textbook)
class ErrorbagTextbookFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onViewReady by casting the host activity; any other host type makes the cast throw.
     * The scroll listener uses its dividerView.
     */
    lateinit var parentView: StudentErrorbagActivity

    companion object {
        /**
         * semester may be null. Both values go under the keys "semester" and "subject", which
         * onViewReady reads back with getSerializable.
         */
        fun newInstance(semester: Campaign?, subject: Subject): ErrorbagTextbookFragment {
            val errorbagTextbookFragment = ErrorbagTextbookFragment()

            errorbagTextbookFragment.arguments = bundleOf(
                "semester" to semester,
                "subject" to subject
            )
            return errorbagTextbookFragment
        }
    }

    /**
     * A null semester sends a null semester id with the stats request.
     */
    private var semester: Campaign? = null
    lateinit var subject: Subject
    /**
     * Assigned only through bindAccount, and read when an entry is tapped, so bindAccount must run
     * before any tap.
     */
    lateinit var account: User

    val recyclerView: RecyclerView by bindView(R.id.list)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)

    /**
     * Each call builds a fresh adapter, so the previous list is replaced rather than merged.
     */
    private fun showRecords(records: ArrayList<SchoolbookTextbooks>) {
        accountActivity().runOnUiThread {
            val adapter = TextbookStatsAdapter2(records, accountActivity()) { record ->
                openCourseware(record)
            }

            recyclerView.adapter = adapter
            // The empty view is only set for an empty response. It is inflated against the list's
            // parent for layout params but not attached to it.
            if (records.isEmpty()) {
                val inflater = accountActivity().layoutInflater
                val parent = recyclerView.parent as ViewGroup
                adapter.emptyView = inflater.inflate(R.layout.errorbag_empty_view, parent, false)
            }

            // The spinner is cleared once the records are shown; the error path clears it as well.
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * The record's count travels to the record page as "errorCount".
     */
    private fun openCourseware(record: CoursewareStat) {
        val ticketCode = subject.ticketCode
        val textbook = account.subscribed(ticketCode)

        // Without a subscription for the subject's ticket code, a parent reminder dialog is shown
        // and no page opens.
        if (!textbook) {
            ParentReminderDialog(accountActivity(), accountActivity().currentUser, account, ticketCode).show()
            return
        }

        // Only name and id are filled. This object serves as the heading and supplies
        // pageCachedKey.
        val courseware = Courseware2()
        courseware.name = record.coursewareName
        courseware.id = record.coursewareId

        accountActivity().startActivity(accountActivity().intentFor<RecordPageActivity>(
            "heading" to courseware,
            "coursewareId" to courseware.id,
            "errorCount" to record.count,
            "subject" to subject,
            "semester" to semester,
            "pageCachedKey" to courseware.pageCachedKey()
        ))
    }

    private fun loadIfReady() {
        if (!initialized) {
            return
        }

        onRefresh()
    }

    /**
     * Runs on pull-down and once from the posted call in onViewReady. The error branch also stops
     * the spinner, so a failed request never leaves it spinning.
     */
    override fun onRefresh() {
        var request = ErrorbagTextbookStatRequest()
        request.setPath()
        request.setSemesterAndSubjectIds(semester?.id, subject.id)
        accountActivity().request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    showRecords(response)
                },
                { error ->
                    swipeRefreshLayout.isRefreshing = false
                    accountActivity().showError(error)
                }
            )
    }

    fun bindAccount(account: User) {
        this.account = account
    }

    override fun onViewReady() {
        semester = arguments!!.getSerializable("semester") as? Campaign?
        subject = arguments!!.getSerializable("subject") as Subject
        parentView = activity as StudentErrorbagActivity

        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Posting waits until the layout is attached, so the refresh spinner shows. Loading only
        // starts if initialized is set. Otherwise the spinner keeps running until a later refresh.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            loadIfReady()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 滚动到顶部时允许 swipeRefreshLayout 生效，否则不允许
                val canRefresh = recyclerView.canScrollVertically(-1)
                // At the top, canRefresh is false, so pull-to-refresh is enabled and the divider
                // is hidden. After scrolling down, the reverse holds.
                swipeRefreshLayout.isEnabled = !canRefresh

                // 导航栏下面的阴影线
                parentView.dividerView.visibility = if (canRefresh) View.VISIBLE else View.INVISIBLE
            }
        })
    }
}
