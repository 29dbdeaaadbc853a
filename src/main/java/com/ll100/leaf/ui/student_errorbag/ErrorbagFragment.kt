/*
 * Shows a student's question categories for one subject and an optional semester, grouped into
 * titled sections with pull-to-refresh. newInstance stores both values as arguments. onViewReady
 * reads them back and starts a load through loadIfReady, and onAccountReady stores the user and
 * also calls loadIfReady. Each load runs onRefresh, which requests the categories, groups them by
 * their group name and hands the groups to a new CategoryGroupAdapter. Tapping a category opens
 * RecordPageActivity only when the account is subscribed for the subject's ticketCode; otherwise a
 * ParentReminderDialog is shown.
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
import com.ll100.leaf.model.QuestionCategory
import com.ll100.leaf.model.QuestionCategoryGroup
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.User
import com.ll100.leaf.request.ErrorbagStatRequest
import com.ll100.leaf.dialog.ParentReminderDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.startActivity
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_errorbag_textbook)
class ErrorbagFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * semester may be null, but it is still stored under its key, and both values are read
         * back later as Serializable.
         */
        fun newInstance(semester: Campaign?, subject: Subject): ErrorbagFragment {
            return ErrorbagFragment().apply {
                arguments = bundleOf("semester" to semester, "subject" to subject)
            }
        }
    }

    lateinit var account: User
    private var semester: Campaign? = null
    lateinit var subject: Subject
    lateinit var parentView: StudentErrorbagActivity
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.errorbag_swipe_refresh_layout)
    val categoryGroups: ArrayList<QuestionCategoryGroup> = arrayListOf()

    override fun onViewReady() {
        // A missing or non-Campaign semester becomes null through as?, while subject uses a hard
        // cast and so must be present.
        semester = arguments!!.getSerializable("semester") as? Campaign
        subject = arguments!!.getSerializable("subject") as Subject
        parentView = activity as StudentErrorbagActivity
        swipeRefreshLayout.setOnRefreshListener(this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Posting runs the spinner and the first load on the view's message queue, after
        // onViewReady has returned.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            loadIfReady()
        }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only at the very top, so pull-to-refresh works
                // only there and the activity's divider appears once the list has scrolled.
                val isTop = !recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = isTop
                parentView.dividerView.visibility = if (isTop) View.INVISIBLE else View.VISIBLE
            }
        })
    }

    override fun onRefresh() {
        // Results are observed on the main thread, and the spinner is cleared in the
        // terminal callback whether the request succeeds or fails.
        fetchCategories().observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }.subscribe({ categories ->
            categoryGroups.clear()
            // Sections follow the order in which each group name first appears, since mutableMapOf
            // keeps insertion order. For example, a response ordered A, B, A gives section A with
            // two categories and then section B.
            val categoriesByGroup = mutableMapOf<String, ArrayList<QuestionCategory>>()
            categories.forEach {
                val name = it.group
                categoriesByGroup.getOrPut(name, { arrayListOf() }).add(it)
            }
            categoriesByGroup.forEach {
                categoryGroups.add(QuestionCategoryGroup(it.key, it.value))
            }
            // categoryGroups is cleared and refilled on every successful refresh, and that same
            // list is handed to the new adapter.
            renderCategoryGroups(categoryGroups)
        }, { requireAccountActivity().showError(it) })
    }

    private fun renderCategoryGroups(groups: ArrayList<QuestionCategoryGroup>) {
        // Every render replaces the previous adapter, and an empty result shows the empty view,
        // inflated against the list's parent.
        requireAccountActivity().runOnUiThread {
            val adapter = CategoryGroupAdapter(groups, { openCategory(it) }, requireAccountActivity())
            recyclerView.adapter = adapter
            if (groups.isEmpty()) {
                adapter.setEmptyView(requireAccountActivity().layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false))
            }
            swipeRefreshLayout.isRefreshing = false
        }
    }

    private fun fetchCategories(): Observable<ArrayList<QuestionCategory>> {
        return requireAccountActivity().request(ErrorbagStatRequest().apply {
            setPath()
            setSemesterAndSubject(semester?.id, subject.id)
        })
    }

    private fun openCategory(questionCategory: QuestionCategory) {
        val ticketCode = subject.ticketCode
        // account is the lateinit field set by onAccountReady, so it must be assigned before any
        // tap reaches this point.
        if (!account.subscribed(ticketCode)) {
            ParentReminderDialog(requireAccountActivity(), requireAccountActivity().currentUser, account, ticketCode).show()
            return
        }
        // The extras carry the category itself with its id, error count and cache key, along with
        // the subject and the possibly null semester.
        requireAccountActivity().startActivity<RecordPageActivity>(
                "heading" to questionCategory,
                "categoryId" to questionCategory.id,
                "errorCount" to questionCategory.errorbagQuestionsCount,
                "subject" to subject,
                "semester" to semester,
                "pageCachedKey" to questionCategory.pageCachedKey()
        )
    }

    // Fetches only once the base fragment reports it is ready
    fun loadIfReady() {
        if (!initialized) {
            return
        }
        // onViewReady and onAccountReady both call this, so each one that finds the inherited
        // initialized flag set starts its own onRefresh.
        onRefresh()
    }

    fun onAccountReady(account: User) {
        // The user is stored before loading because openCategory reads it when a category is
        // tapped.
        this.account = account

        loadIfReady()
    }
}
