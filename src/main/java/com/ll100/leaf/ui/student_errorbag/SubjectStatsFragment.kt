/*
 * Shows one subject's error statistics as a list of per-semester summaries, and opens the detail
 * screen when a row is tapped. onViewReady reads the subject, semesters and initial stats from the
 * arguments and builds the list from them. A swipe refresh goes through loadStats, which requests
 * fresh stats, keeps those for this subject and rebuilds the list the same way. setUpList creates
 * a new adapter on each call, and its click handler reads from the same ordered list the adapter
 * shows.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectSummary
import com.ll100.leaf.request.ErrorbagStatsBySemesterRequest
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_student_errorbag_stastic)
class SubjectStatsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val recycleView: RecyclerView by bindView(R.id.error_bag_recycle)
    lateinit var parent: StudentErrorbagTabFragment
    lateinit var subject: Subject
    var stats: List<SubjectSummary> = ArrayList()
    var semesters: List<Campaign> = ArrayList()

    override fun onRefresh() {
        loadStats()
    }

    private fun setUpList() {
        // Only the first summary without a semester is kept. It goes to the top, and any further
        // null-semester summaries are left out.
        val distinctBySemesterIdErrorbagStatistics = this.stats.filter { it.semesterId != null }
        val emptySemesterIdStatistic = this.stats.find { it.semesterId == null }
        // For example, semester ids 3, null, 7, 5 end up ordered as null, 7, 5, 3.
        val sortErrorbagStatistic = distinctBySemesterIdErrorbagStatistics.sortedWith(SemesterDescComparator()).toMutableList()
        if (emptySemesterIdStatistic != null) {
            sortErrorbagStatistic.add(0, emptySemesterIdStatistic)
        }
        val adapter = ErrorbagStatAdapter(sortErrorbagStatistic, semesters)
        recycleView.adapter = adapter
        recycleView.layoutManager = LinearLayoutManager(appActivity())
        recycleView.adapter?.notifyDataSetChanged()

        // The position indexes sortErrorbagStatistic, which is the list passed to the adapter, so
        // it resolves to the tapped row.
        adapter.setOnItemClickListener { _, _, position ->
            appActivity().startActivity(
                appActivity().intentFor<StudentErrorbagActivity>(
                    "subject" to subject,
                    "errorbagStatistic" to sortErrorbagStatistic[position],
                    "semesters" to semesters
                )
            )
        }
    }

    private fun loadStats() {
        appActivity()
                .request(ErrorbagStatsBySemesterRequest().apply {
                    setPath()
                    addSubjectIds(listOf(subject))
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ stats ->
                    swipeRefreshLayout.isRefreshing = false
                    // The response can include other subjects, so only summaries whose subjectId
                    // matches this fragment's subject are kept.
                    val filteredStats = stats.filter { it.subjectId == this.subject.id }
                    this.stats = filteredStats
                    this.setUpList()
                }, {
                    // The spinner is stopped on failure too, and the stats already shown are left
                    // in place.
                    swipeRefreshLayout.isRefreshing = false
                    appActivity().showError(it)
                })
    }

    @Throws(AccountInvalidException::class)
    override fun onViewReady() {
        super.onViewReady()
        // The cast throws unless this fragment is hosted by a StudentErrorbagTabFragment.
        parent = parentFragment as StudentErrorbagTabFragment
        // subject must be set before setUpList or loadStats runs, since both read it.
        subject = arguments!!.getSerializable("subject") as Subject
        semesters = arguments!!.getSerializable("semesters") as List<Campaign>
        stats = arguments!!.getSerializable("stats") as List<SubjectSummary>

        swipeRefreshLayout.setOnRefreshListener(this)
        recycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true when the list can still move up, meaning it is
                // not at its top. In that case swipe refresh is disabled and the parent's divider
                // is shown.
                val isTop = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !isTop
                parent.dividerView.visibility = if (isTop) View.VISIBLE else View.INVISIBLE
            }
        })
        setUpList()
    }

    companion object Factory {
        fun newInstance(subject: Subject, semesters: List<Campaign>, stats: List<SubjectSummary>): SubjectStatsFragment {
            val fragment = SubjectStatsFragment()
            // These keys must match those read in onViewReady().
            fragment.arguments = bundleOf(
                    "subject" to subject,
                    "semesters" to semesters,
                    "stats" to stats
            )
            return fragment
        }
    }

    class SemesterDescComparator : Comparator<SubjectSummary> {
        /**
         * Swapping the arguments in compareValues sorts semester ids from highest to lowest. Null
         * ids are removed before this comparator is used.
         */
        override fun compare(a: SubjectSummary, b: SubjectSummary): Int = compareValues(b.semesterId, a.semesterId)
    }
}
