/*
 * Shows the subjects for the signed-in student's grade and opens a study screen for the tapped
 * subject. onInitialize registers this fragment as the refresh listener and triggers the first
 * load. Each later pull-to-refresh does the same load: onRefresh works out a grade code, requests
 * that grade's subjects and rebuilds the list on the main thread. A scroll listener allows
 * pull-to-refresh only while the list is at its top.
 */
package com.ll100.leaf.ui.student_taught

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model2.Grade2
import com.ll100.leaf.request.GradeSubjectsRequest
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.StudentMainActivity
import viewbinding.bindView
import org.jetbrains.anko.intentFor

@app.metadata.Version(R.layout.fragment_student_study)
class StudentStudyFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    val title: TextView by bindView(R.id.toolbar_title)
    val dividerView: View by bindView(R.id.divider_view)
    val subjectRecycleView: RecyclerView by bindView(R.id.subject_recycle)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_layout)

    /**
     * A new adapter and layout manager are set on every successful load, so a refresh fully
     * replaces the previous list.
     */
    private fun showSubjects(subjects: ArrayList<Subject>) {
        val adapter = SubjectAdapter(subjects)
        subjectRecycleView.adapter = adapter
        subjectRecycleView.layoutManager = LinearLayoutManager(baseActivity())
        adapter.setOnItemClickListener { _, _, position ->
            val subject = subjects[position]
            // The tapped subject is passed to StudentStudyActivity under the extra key "subject3".
            startActivity(baseActivity().intentFor<StudentStudyActivity>("subject3" to subject))
        }
    }

    override fun onRefresh() {
        val account = baseActivity().requireAccount()
        // The account must have studentExtra; without it this throws before any request is sent.
        val studentExtra = account.studentExtra!!
        val primaryClazz = studentExtra.primaryClazz
        // The grade code falls back in order: the primary class's grade, then the account's
        // primary grade, then the default. For example, with no primary class but an account
        // grade, the account grade's code is used.
        val gradeCode = primaryClazz?.gradeCode ?: account.primaryGrade?.code ?: Grade2.defaultGradeCode()

        val request = GradeSubjectsRequest()
        request.setEndpoint()
        request.setGradeCode(gradeCode)

        // Results are moved to the main thread because showSubjects touches views; doFinally hides
        // the spinner after both success and error.
        baseActivity().request(request)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    showSubjects(it)
                }, {
                    baseActivity().showError(it)
                })
    }

    override fun onViewReady() {
        val leafActivity = activity as StudentMainActivity
        leafActivity.setStatusBarColor(ContextCompat.getColor(leafActivity, R.color.white))
        title.text = "自学"
        subjectRecycleView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true when the list can still scroll up, meaning it is
                // not at its top. In that case pull-to-refresh is disabled, so a downward drag
                // scrolls the list, and the divider is shown. At the top, refresh is enabled again
                // and the divider is hidden.
                val canChildScroll = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canChildScroll
                dividerView.visibility = if (canChildScroll) View.VISIBLE else View.INVISIBLE
            }
        })
        super.onViewReady()
    }

    override fun onInitialize() {
        super.onInitialize()

        swipeRefreshLayout.setOnRefreshListener(this)
        // post runs the first load once the view is laid out; isRefreshing stays false, so this
        // load shows no spinner.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
    }
}
