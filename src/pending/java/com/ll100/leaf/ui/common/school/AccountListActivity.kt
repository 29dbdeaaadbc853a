/*
 * Lists the members of one class with pull-to-refresh, showing either its teachers or its
 * studentships depending on the isTeacher extra. setupViews reads the class and the mode and
 * triggers a first load. onRefresh and loadStudents pick the request, and the loaders replace the
 * list and bind a fresh adapter. Results from the add and detail screens come back through
 * onActivityResult, which patches the local students list and rebinds without a new request.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.StudentshipRequest
import com.ll100.leaf.client.TeachershipRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Studentship
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.ui.teacher_homework.DividerDecoration

import app.view.annotation.LayoutId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor
import views.ViewFinder

import java.util.Date

@LayoutId(R.layout.activity_studentship_list)
class AccountListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Result codes exposed read-only through removeCode and editCode; onActivityResult compares
     * incoming result codes against them.
     */
    companion object AccountListCodes {

        private var studentEditCode = 102
        private var studentRemoveCode = 103

        val removeCode: Int
            get() = studentRemoveCode
        val editCode: Int
            get() = studentEditCode
    }

    /**
     * Local copy of the class's studentships. The student adapter is rebuilt from it on every
     * change, so list positions match its indexes.
     */
    var students: MutableList<Studentship> = ArrayList()

    val accountListView: RecyclerView by ViewFinder.bindView(this, R.id.studentship_list)
    val createStudentButton: FloatingDraggableActionButton by ViewFinder.bindView(this, R.id.studentship_add_student)
    val swipeRefreshLayout: SwipeRefreshLayout by ViewFinder.bindView(this, R.id.swipe_refresh_layout)

    var clazz: Clazz? = null
        private set
    private var isTeacher: Boolean = false

    /**
     * Creates a new adapter each time rather than updating the old one. A tap at a position opens
     * the detail screen for students[position], which is correct only because the adapter items
     * were mapped from this same list.
     */
    private fun bindStudentList() {
        val items = students.map { it.student }
        val adapter = StudentListAdapter(items, this)
        accountListView.adapter = adapter
        adapter.a(object : BaseQuickAdapter.h_2 {
            override fun a(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                this@AccountListActivity.startActivityForResult(this@AccountListActivity.intentFor<StudentDetailActivity>(
                        "studentShip" to students[position], "clazz" to clazz!!), 0)
            }
        })

        showContent()
    }

    private fun showTeacherList(teachers: List<Teachership>) {
        val items = teachers.map { it.teacher }
        val adapter = TeacherListAdapter(items, this)
        accountListView.adapter = adapter

        showContent()
    }

    override fun onRefresh() {
        loadStudents(isTeacher)
    }

    /**
     * Teacher mode hides the add button. In student mode the button is shown only to teacher
     * accounts; for other accounts its visibility is left as the layout sets it. The click
     * listener is set again on every refresh.
     */
    private fun loadStudents(isTeacher: Boolean) {
        if (isTeacher) {
            loadTeachers(clazz!!)
            createStudentButton.visibility = View.GONE
        } else {
            loadStudentships(clazz!!)
            if (currentAccount().isTeacher) {
                createStudentButton.visibility = View.VISIBLE
                createStudentButton.setOnClickListener {
                    this@AccountListActivity.startActivityForResult(this@AccountListActivity.intentFor<AddStudentActivity>(
                            "clazz" to clazz!!), 0)
                }
            }
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        clazz = this.intent.getSerializableExtra("clazz") as Clazz
        isTeacher = intent.getBooleanExtra("isTeacher", false)

        setPageTitle(if (isTeacher) "" else "")
        setSubtitle("")

        accountListView.layoutManager = LinearLayoutManager(this)
        accountListView.addItemDecoration(DividerDecoration(this, 1))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until the view is attached. The spinner is switched off,
        // so the initial load runs without the refresh indicator.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = false
                this@AccountListActivity.onRefresh()
            }
        })
    }

    /**
     * The three checks are independent ifs, so every matching code is handled, and the base class
     * still sees every result. Each branch expects its extra to be present and throws otherwise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == AddStudentActivity.studentAddedCode) {
            val student = data!!.getSerializableExtra("student") as Student

            // A newly added student is appended locally with joinedAt set to now, without
            // reloading from the server.
            val studentship = Studentship()
            studentship.student = student
            studentship.joinedAt = Date()

            students.add(studentship)
            bindStudentList()
        }

        if (resultCode == studentEditCode) {
            val student = data!!.getSerializableExtra("student") as Student

            // Matches by student id. When no entry matches, the list is unchanged but is still
            // rebound.
            val studentship = students.firstOrNull { it.student.id == student.id }
            if (studentship != null) {
                studentship.student = student
                students[students.indexOf(studentship)] = studentship
            }

            bindStudentList()
        }

        if (resultCode == studentRemoveCode) {
            val studentship = data!!.getSerializableExtra("studentship") as Studentship
            students.remove(studentship)

            bindStudentList()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadTeachers(clazz: Clazz) {
        val req = TeachershipRequest()
        req.prepare()
        req.setClazz(clazz)

        request(req).a(AndroidSchedulers.mainThread())
                .a { swipeRefreshLayout.isRefreshing = false }
                .a(Consumer<ArrayList<Teachership>> { t -> showTeacherList(t) }, Consumer<Throwable> { this@AccountListActivity.handleError(it) })
    }

    /**
     * On success the whole students list is replaced and rebound, which drops entries added
     * locally since the last load. On failure the error goes to handleError, and either way the
     * refresh indicator is cleared.
     */
    private fun loadStudentships(clazz: Clazz) {
        val req = StudentshipRequest()
        req.prepare()
        req.setClazz(clazz)

        request(req).a(AndroidSchedulers.mainThread())
                .a { swipeRefreshLayout.isRefreshing = false }
                .a(Consumer<ArrayList<Studentship>> { studentships ->
                    this@AccountListActivity.students = studentships
                    bindStudentList()
                }, Consumer<Throwable> { this@AccountListActivity.handleError(it) })
    }
}
