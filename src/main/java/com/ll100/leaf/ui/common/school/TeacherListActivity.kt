/*
 * Shows a class's teachers in a pull-to-refresh list, reusing the student-list layout and its view
 * ids. After the session is ready, the class is read from the intent, the list is set up, and a
 * first refresh is posted. Each refresh chooses its request by the account's role and binds a new
 * adapter built from the returned teacherships. Rows have no click action and there is no menu.
 */
package com.ll100.leaf.ui.common.school

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model.EmptyWrapper
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.request.ClazzTeachershipListRequest
import com.ll100.leaf.request.TeachershipListRequest
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_studentship_list)
class TeacherListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onSessionReady before the posted refresh runs; both fetch methods read `clazz.id`.
     */
    lateinit var clazz: Clazz

    /**
     * Uses the id from the studentship layout, shared with StudentListActivity.
     */
    val accountListView: RecyclerView by bindView(R.id.studentship_list)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    override fun onSessionReady(savedInstanceState: Bundle?) {
        clazz = intent.getSerializableExtra("clazz") as Clazz
        setToolbarTitle("教师列表")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        accountListView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        // The first load is queued on the view rather than run inline; doFinally in onRefresh
        // turns the indicator off when the request ends.
        swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = false; onRefresh() }
    }

    /**
     * Teachers use TeachershipListRequest and other accounts use ClazzTeachershipListRequest; both
     * results go to bindTeacherAdapter. On error, showError runs and the current adapter stays.
     */
    override fun onRefresh() {
        (if (requireAccount().isTeacher) fetchTeachersForTeacher() else fetchTeachers()).observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
        }.subscribe({ bindTeacherAdapter(it) }, {
            showError(it)
        })
    }

    fun fetchTeachersForTeacher() = request(TeachershipListRequest().apply {
        setPath()
        setClazz(clazz.id)
    })

    fun fetchTeachers() = request(ClazzTeachershipListRequest().apply {
        prepare()
        setClazz(clazz.id)
    })

    /**
     * Maps each teachership to its teacher in order: 2 teacherships give 2 rows, and an empty list
     * gives an empty adapter.
     */
    private fun bindTeacherAdapter(teacherships: List<Teachership>) {
        val teachers = ArrayList<EmptyWrapper>()
        for (ts in teacherships) {
            teachers.addAll(listOf(ts.teacher))
        }
        val adapter = TeacherListAdapter(teachers, this)
        accountListView.adapter = adapter
    }
}
