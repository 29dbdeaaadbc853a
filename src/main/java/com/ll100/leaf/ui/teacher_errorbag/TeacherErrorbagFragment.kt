/*
 * Shows per-class question statistics for a teacher and opens a detail screen when a class is
 * tapped. Once the view is ready, the fragment registers itself as the pull-to-refresh listener
 * and starts a first load. Each load requests the last 90 days of stats and rebuilds the list from
 * the result on the main thread.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.ClazzSummary
import com.ll100.leaf.request.QuestionStatsByClazzRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.jetbrains.anko.internals.AnkoInternals
import viewbinding.bindView
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers

@Version(R.layout.fragment_teacher_errorbag)
class TeacherErrorbagFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val title by bindView<TextView>(R.id.toolbar_title)
    val statisticRecycleView by bindView<RecyclerView>(R.id.subject_recycle)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_layout)
    val toolbarTitle by bindView<TextView>(R.id.toolbar_title)
    val toolbarMenu by bindView<TextView>(R.id.toolbar_menu)
    val dividerView by bindView<View>(R.id.divider_view)
    val appActivity get() = appActivity()
    /**
     * Each call installs a new adapter, so every refresh replaces the whole list. The click
     * handler reads the same list the adapter was built from, so a position maps straight to its
     * ClazzSummary.
     */
    private fun setupList(list: List<ClazzSummary>) {
        val adapter = ClazzStatAdapter(list)
        statisticRecycleView.adapter = adapter
        statisticRecycleView.layoutManager = LinearLayoutManager(appActivity)

        // A tapped row starts the detail activity and passes that row's summary under the extra
        // key "stat".
        adapter.setOnItemClickListener { adapter, _, position ->
            startActivity(AnkoInternals.createIntent(appActivity, TeacherErrorbagActivity::class.java, arrayOf("stat" to list[position])))
        }
    }

    /**
     * Runs on the swipe gesture and once from onViewReady.
     */
    override fun onRefresh() {
        val request = QuestionStatsByClazzRequest()
        request.prepare()
        // The time window is passed as a day count in string form.
        request.setSinceNumDaysAgo("90")
        // doFinally stops the spinner on success and on failure alike. Errors go to showError and
        // leave the current list in place.
        appActivity.request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({
                    setupList(it)
                }, {
                    appActivity.showError(it)
                })
    }

    override fun onVisible() {
        (activity as TeacherMainActivity).setStatusBarColor(ContextCompat.getColor(appActivity, R.color.white))
        super.onVisible()
    }

    @Throws(AccountInvalidException::class)
    override fun onViewReady() {
        super.onViewReady()
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting delays the first load until the layout's queued work runs, instead of starting
        // it inside onViewReady.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
        toolbarMenu.visibility = View.INVISIBLE
        toolbarTitle.text = "班级错题袋"

        statisticRecycleView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only when the list is at its top edge.
                val scrollUpFarthest = !recyclerView.canScrollVertically(-1)

                // Pull-to-refresh works only at the top, so dragging down mid-list scrolls
                // instead. The divider appears once the content has scrolled away from the top.
                swipeRefreshLayout.isEnabled = scrollUpFarthest
                dividerView.visibility = if (scrollUpFarthest) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            }
        })
    }
}
