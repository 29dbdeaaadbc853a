/*
 * Shows a class's students in a pull-to-refresh list and keeps that list in step with the add,
 * edit and delete screens it opens. Once the session is ready, the class and an optional
 * teachership are read from the intent, and a first refresh is posted. Each refresh fetches
 * enrollments, plus subscriptions for a teacher with a teachership, and rebuilds the adapter from
 * `studentships` and `subscriptions`. Results from the screens it opens patch `studentships` in
 * place and rebuild the adapter. A tapped row opens the enrollment at the same index, so rows and
 * `studentships` must keep one order.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.metadata.Version
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Clazz
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.Member
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.request.ClazzStudentshipListRequest
import com.ll100.leaf.request.StudentshipListRequest
import com.ll100.leaf.request.SubscriptionRequest
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView
import org.jetbrains.anko.startActivityForResult

@Version(R.layout.activity_studentship_list)
class StudentListActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onSessionReady; every fetch reads `clazz.id`, so no refresh may run before that.
     */
    lateinit var clazz: Clazz
    /**
     * Source of the rows: updateAdapter copies it in order, so row i is `studentships[i]`.
     */
    var studentships: MutableList<Enrollment> = ArrayList()
    /**
     * Stays empty unless the teacher branch of onRefresh succeeds; while empty, no VIP badge is
     * shown.
     */
    var subscriptions: List<Subscription> = ArrayList()
    val accountListView: RecyclerView by bindView(R.id.studentship_list)

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    /**
     * Null when the intent carries no Teachership; onRefresh then skips the branch that calls
     * fetchSubscriptions, which dereferences it with `!!`.
     */
    private var teachership: Teachership? = null

    override fun onSessionReady(savedInstanceState: Bundle?) {
        val intent = intent
        // A plain cast, unlike the `as?` below: callers must supply a Clazz under "clazz", while
        // the teachership may be absent.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        teachership = intent.getSerializableExtra("teachership") as? Teachership
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setToolbarTitle("学生列表")
        accountListView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)

        // The first load runs from the view's message queue rather than inline; doFinally in
        // onRefresh turns the indicator off again when the request ends.
        swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = false; onRefresh() }
        // Only teachers get the add action; its result comes back through onActivityResult with
        // request code 0.
        if (requireAccount().isTeacher) {
            setMenuAction("新增学生") {
                startActivityForResult<AddStudentActivity>(0, "clazz" to clazz)
            }
        }
    }

    /**
     * Builds a new adapter on every call instead of notifying the old one. For example, 3
     * enrollments give 3 Member rows in the same order.
     */
    private fun updateAdapter() {
        val students = java.util.ArrayList<Member>()
        for (s in studentships) {
            students.addAll(listOf(s.student))
        }
        val adapter = StudentListAdapter(students, subscriptions, this)

        accountListView.adapter = adapter
        // `position` indexes `studentships` directly, which relies on the adapter list having been
        // copied from it in order.
        adapter.setOnItemClickListener { adapter, view, position ->
            startActivityForResult<StudentDetailActivity>(0, "studentShip" to studentships[position], "clazz" to clazz)
        }
    }

    override fun onRefresh() {
        // zip calls the combiner only after both requests emit, so both fields are replaced
        // together. If either request fails, neither field changes and the error goes to
        // showError.
        if (requireAccount().isTeacher && teachership != null) {
            // Teachers also load the subscriptions used to mark VIP students
            Observable.zip(
                fetchTeacherStudentships(),
                fetchSubscriptions(),
                BiFunction<java.util.ArrayList<Enrollment>, ArrayList<Subscription>, String> { t1, t2 ->
                    studentships = t1
                    // The returned string only signals completion; the results are kept through
                    // the assignments above.
                    subscriptions = t2
                    "OK"
                }).observeOn(AndroidSchedulers.mainThread()).doFinally {
                swipeRefreshLayout.isRefreshing = false
            }.subscribe({
                updateAdapter()
            }, {
                showError(it)
            })
        } else {
            // Students, and teachers without a teachership, load enrollments only; `subscriptions`
            // keeps its previous value.
            fetchStudentships().observeOn(AndroidSchedulers.mainThread()).doFinally { swipeRefreshLayout.isRefreshing = false }.subscribe({ students ->
                this.studentships = students
                updateAdapter()
            }) { e -> showError(e) }
        }
    }

    fun fetchStudentships() = request(ClazzStudentshipListRequest().apply {
        prepare()
        setClazz(clazz.id)
    })

    fun fetchTeacherStudentships() = request(StudentshipListRequest().apply {
        setPath()
        setClazz(clazz.id)
    })

    /**
     * Uses `teachership!!`; only called after onRefresh has checked that teachership is non-null.
     */
    fun fetchSubscriptions() = request(SubscriptionRequest().apply {
        setSubscriptionsPath()
        setTeachershipId(teachership!!.id)
    })

    /**
     * Branches on the result code alone; the request code is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == AddStudentActivity.resultCode) {
            // Expects a Member under "student"; `data!!` assumes the add screen always returns an
            // intent.
            val student = data!!.getSerializableExtra("student") as Member
            val newStudentship = Enrollment()
            newStudentship.student = student
            // Appended locally at once; the refresh then replaces it with the server's
            // studentship, whose id and join date the detail screen reads.
            studentships.add(newStudentship)
            updateAdapter()
            onRefresh()
        }
        // Matches by student id; if no enrollment matches, the list is unchanged but the adapter
        // is still rebuilt.
        if (resultCode == updateResultCode) {
            val student = data!!.getSerializableExtra("student") as Member
            val studentship = studentships.firstOrNull { it.student.id == student.id }
            if (studentship != null) {
                studentship.student = student
                studentships[studentships.indexOf(studentship)] = studentship
            }
            updateAdapter()
        }
        if (resultCode == deleteResultCode) {
            val studentship = data!!.getSerializableExtra("studentship") as Enrollment
            // remove finds the entry through Enrollment's equality with the deserialized copy; if
            // nothing is equal, the list stays the same.
            studentships.remove(studentship)
            updateAdapter()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Read through the getters below by the screens that return these codes.
     */
    companion object {
        // Result codes for an updated or a removed studentship
        private var updateResultCode = 102
        private var deleteResultCode = 103

        fun getDeleteResultCode(): Int {
            return deleteResultCode
        }

        fun getUpdateResultCode(): Int {
            return updateResultCode
        }
    }
}
