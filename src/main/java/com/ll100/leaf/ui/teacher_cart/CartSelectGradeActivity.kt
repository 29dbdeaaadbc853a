/*
 * A screen that fetches the session's default grade list, shows it in a pull-to-refresh list and
 * hands the tapped grade back to the caller. onSessionReady prepares the toolbar, dividers and
 * refresh listener, then posts a first refresh. Each call to onRefresh builds a new adapter from
 * the fetched list. Tapping a row finishes with RESULT_OK and the grade under the "grade" extra,
 * while the toolbar menu action finishes with RESULT_OK and no extra at all.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Grade
import com.ll100.leaf.ui.teacher_workout.SkipLastDividerDecoration
import app.metadata.Version

@Version(R.layout.activity_select_province)
class CartSelectGradeActivity : AccountActivity(), androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    val recyclerView by lazy {
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)!!
    }

    val swipeRefreshLayout by lazy {
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.clazz_swipe_refresh_layout)!!
    }

    override fun onRefresh() {
        // Results are moved to the main thread because the subscriber replaces the adapter and
        // layout manager. doFinally clears the spinner whether the fetch succeeds or fails.
        userSession.grades.fetchDefault().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ grades ->
                    val adapter = GradeAdapter(grades)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@CartSelectGradeActivity)

                    adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { baseRecyclerAdapter, view, i ->
                        val intent = Intent()
                        // The click position indexes the same grades list the adapter was built
                        // from, so position 2 returns grades[2].
                        intent.putExtra("grade", grades[i])
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    })
                }, { this.showError(it) })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择年级")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        val intent = intent
        var grade = intent.getSerializableExtra("grade") as? Grade
        recyclerView.addItemDecoration(SkipLastDividerDecoration(this, LinearLayoutManager.VERTICAL))
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting delays this until the view is attached so the spinner is drawn. onRefresh is
        // called by hand because setting isRefreshing does not fire the listener.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })

        setMenuAction("全部年级", View.OnClickListener {
            setResult(RESULT_OK)
            finish()
        })
    }
}
