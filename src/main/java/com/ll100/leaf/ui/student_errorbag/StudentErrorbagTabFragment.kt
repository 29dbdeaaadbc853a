/*
 * Shows the student's error bag as one tab per subject. loadData fetches the grade's subjects and
 * the semester list in parallel and stores both, then fetches per-subject summary records. On the
 * main thread it replaces records and calls setupTabs, which groups the records by subject and
 * installs a new pager adapter. Each tab's fragment is built from the shared subjects and
 * semesters and that subject's records. A progress dialog spans the whole chain and is dismissed
 * on success and on failure.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.Grade2
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SubjectSummary
import com.ll100.leaf.request.ErrorbagStatsBySemesterRequest
import com.ll100.leaf.request.GradeSubjectsRequest
import com.ll100.leaf.request.SemesterListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView

@Version(R.layout.fragment_student_error_bag)
class StudentErrorbagTabFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val title: TextView by bindView(R.id.toolbar_title)

    val tableLayout: TabLayout by bindView(R.id.student_errorbag_tab_layout)

    val viewPager: ViewPager by bindView(R.id.student_errorbag_view_pager)

    val dividerView: View by bindView(R.id.content_divider_view)

    lateinit var recycleAdapter: SubjectPagerAdapter
    /**
     * These three lists are cleared and refilled in place on every load rather than reassigned.
     */
    val subjects: MutableList<Subject> = mutableListOf()
    val semesters: MutableList<Campaign> = mutableListOf()
    val records: MutableList<SubjectSummary> = mutableListOf()
    /**
     * Keyed by subjectId and rebuilt from records in setupTabs. A subject with no records has no
     * key.
     */
    private var recordsBySubject: Map<Long, List<SubjectSummary>> = HashMap()

    /**
     * Tab order and titles follow subjects, so position n is subjects[n].
     */
    class SubjectPagerAdapter(fm: FragmentManager, private val subjects: List<Subject>, private val semesters: List<Campaign>, private val subjectRecords: Map<Long, List<SubjectSummary>>) : FragmentPagerAdapter(fm) {
        override fun getPageTitle(position: Int): CharSequence? {
            return subjects.get(position).name
        }

        override fun getCount(): Int {
            return subjects.count()
        }

        // FragmentPagerAdapter reuses fragments it already holds, so this runs only for positions
        // without one. Subjects absent from the map get an empty record list.
        override fun getItem(position: Int): Fragment {
            val subject = subjects[position]
            val records = subjectRecords[subject.id] ?: mutableListOf()
            val errorbagListFragment = SubjectStatsFragment.newInstance(subject, semesters, records)
            return errorbagListFragment
        }
    }

    private fun setupTabs() {
        recordsBySubject = records.groupBy { record ->
            record.subjectId
        }

        // Linked before the adapter is set. TabLayout follows adapter changes, so tabs are built
        // from getPageTitle once the adapter is assigned.
        tableLayout.setupWithViewPager(viewPager)

        recycleAdapter = SubjectPagerAdapter(childFragmentManager, subjects, semesters, recordsBySubject)
        viewPager.adapter = recycleAdapter
        recycleAdapter.notifyDataSetChanged()
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {
        accountActivity().showProgressDialog("加载中....")

        // studentExtra is required; an account without it throws here.
        val account = accountActivity().requireAccount()
        var studentView = account.studentExtra!!

        // 优先使用班级的年级，其次是账号的主年级
        val clazz = studentView.primaryClazz
        // Grade falls back from the primary class's grade, to the account's primary grade, then to
        // Grade2.defaultGradeCode().
        val gradeCode = clazz?.gradeCode ?: account.primaryGrade?.code

        // zip waits for both requests and stores both lists. Its result is ignored, and
        // fetchRecords only starts once subjects and semesters are in place. If either request
        // fails, the chain goes straight to the error handler.
        Observable.zip(
            fetchSubjects(gradeCode ?: Grade2.defaultGradeCode()),
            fetchSemesters(),
            BiFunction { subjects: ArrayList<Subject>, semesters: ArrayList<Campaign> ->
                this.subjects.clear()
                this.subjects.addAll(subjects)
                this.semesters.clear()
                this.semesters.addAll(semesters)
            }
        ).flatMap {
                fetchRecords()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    accountActivity().dismissDialog()
                    // Records are replaced, not appended, before tabs and the adapter are rebuilt.
                    records.clear()
                    records.addAll(response)
                    setupTabs()
                },
                { error ->
                    accountActivity().dismissDialog()
                    accountActivity().showError(error)
                }
            )
    }

    fun fetchSemesters(): Observable<ArrayList<Campaign>> {
        var request = SemesterListRequest()
        request.setPath()
        return accountActivity().request(request)
    }

    fun fetchRecords(): Observable<ArrayList<SubjectSummary>> {
        var request = ErrorbagStatsBySemesterRequest()
        request.setPath()
        return accountActivity().request(request)
    }

    fun fetchSubjects(gradeCode: String): Observable<ArrayList<Subject>> {
        var request = GradeSubjectsRequest()
        request.setEndpoint()
        // The grade code is set after setEndpoint(), so setEndpoint() cannot overwrite it.
        request.setGradeCode(gradeCode)

        return accountActivity().request(request)
    }

    /**
     * Sets the status bar to white before the base initialization runs.
     */
    override fun onInitialize() {
        accountActivity().setStatusBarColor(ContextCompat.getColor(accountActivity(), R.color.white))
        super.onInitialize()
    }

    override fun onViewReady() {
        super.onViewReady()
        // The title is set before loadData, so it shows while data is loading.
        title.text = "错题袋"
        loadData()
    }
}
