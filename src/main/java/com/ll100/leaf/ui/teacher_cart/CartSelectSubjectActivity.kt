/*
 * A screen that fetches the session's teachership entries, keeps one entry per subject and hands
 * the tapped entry back to the caller. onSessionReady sets up the toolbar, dividers and refresh
 * listener, then posts the first refresh so the spinner shows during the load. Each call to
 * onRefresh rebuilds the filtered list and a new adapter. A tap returns that Teaching under the
 * "teachership" extra with RESULT_OK and closes the screen.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.teacher_workout.SkipLastDividerDecoration
import java.util.ArrayList
import java.util.HashSet
import app.metadata.Version

@Version(R.layout.activity_select_province)
class CartSelectSubjectActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    val recyclerView by lazy {
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)!!
    }

    val swipeRefreshLayout by lazy {
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.clazz_swipe_refresh_layout)!!
    }

    override fun onRefresh() {
        // Observing on the main thread lets the subscriber touch the RecyclerView directly.
        // doFinally stops the spinner on both success and error.
        userSession.teachershipInfos.fetchDefault().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ teachershipInfos ->
                    // keep only the first entry of each subject
                    val contained = HashSet<Long>()
                    val teachershipUnique = ArrayList<Teaching>()
                    for (teachersList in teachershipInfos) {
                        val teachership = teachersList.teachership
                        // HashSet.add returns false for a subject id already seen, so only the
                        // first occurrence is kept. For subject ids [3, 5, 3, 7], entries 0, 1 and
                        // 3 survive in their original order.
                        if (contained.add(teachership.subjectId)) {
                            teachershipUnique.add(teachersList)
                        }
                    }

                    val adapter = TeachershipInfoAdapter(teachershipUnique)
                    recyclerView.adapter = adapter
                    recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@CartSelectSubjectActivity)

                    adapter.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { baseRecyclerAdapter, view, i ->
                        val intent = Intent()
                        // Positions refer to the deduplicated list, not teachershipInfos. In the
                        // example above, position 2 returns the entry with subject 7.
                        intent.putExtra("teachership", teachershipUnique[i])
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    })
                }, { this.showError(it) })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("选择学科")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        val intent = intent
        var teachership = intent.getSerializableExtra("teachership") as Teachership
        recyclerView.addItemDecoration(SkipLastDividerDecoration(this, LinearLayoutManager.VERTICAL))
        swipeRefreshLayout.setOnRefreshListener(this)
        // onRefresh runs after layout so the spinner set here is visible. It is called directly
        // because setting isRefreshing does not trigger the listener.
        swipeRefreshLayout.post(Runnable {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        })
    }
}
