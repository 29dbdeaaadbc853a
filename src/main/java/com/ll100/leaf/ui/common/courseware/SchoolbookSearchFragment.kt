package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.Semester
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.model.GradeOption
import com.ll100.leaf.v3.model.Schoolbook
import com.ll100.leaf.request.SchoolbookListRequest
import com.ll100.leaf.request.SubjectSchoolbooksRequest

@c.l.a.a_2(R.layout.fragment_schoolbook_search)
class SchoolbookSearchFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  val recycleView: RecyclerView by e.a_2.h(this, R.id.swipe_recycler)
  val gradeSelectButton: RelativeLayout by e.a_2.h(this, R.id.grade_select_section)
  val gradeTextView: TextView by e.a_2.h(this, R.id.filter_grade_text)
  val semesterSelectButton: RelativeLayout by e.a_2.h(this, R.id.semester_select_section)
  val semesterText: TextView by e.a_2.h(this, R.id.filter_semester_text)
  val swipeRefreshLayout: SwipeRefreshLayout by e.a_2.h(this, R.id.swipe_container)
  private var subjectId: Long = 0
  private var initialSchoolbook: Schoolbook? = null
  var selectedSchoolbook: Schoolbook? = null
  lateinit var semester: Semester
  lateinit var grade: GradeOption
  var pickerView: c.c.a.k.b_2<String>? = null

  lateinit var schoolbookRecyclerAdapter: SchoolbookAdapter
  private val grades = ArrayList<GradeOption>()
  private val semesters = ArrayList<Semester>()
  val schoolbooks = mutableListOf<Schoolbook>()

  private fun applyFilter(gradeNum: Int, semesterNum: Int) {
    // Indices come from the picker, whose columns were filled from these same lists, so they stay
    // in range.
    grade = grades[gradeNum]
    semester = semesters[semesterNum]
    gradeTextView.text = grade.name
    semesterText.text = semester.name
    // Students and teachers load from different endpoints, but both are narrowed to the chosen
    // grade and semester and to schooling editions.
    val observable  = (if (appActivity.currentUser.isStudent) requestStudentSchoolbooks() else requestTeacherSchoolbooks())
    observable
      .V(d.a.n.c.a_2.a())
      .k0({
        schoolbooks.clear()
        schoolbooks.addAll(it)
        schoolbookRecyclerAdapter.notifyDataSetChanged()
      }, {
        appActivity.showError(it)
      })
    // The indices are saved as soon as the request is sent, before it succeeds, so a failed load
    // still changes the remembered filter.
    appActivity.currentUserSession.semesterIndex.set(semesterNum)
    appActivity.currentUserSession.gradeIndex.set(gradeNum)
  }

  private fun requestStudentSchoolbooks(): d.a.e_2<ArrayList<Schoolbook>> {
    return appActivity.request(SchoolbookListRequest().apply {
      this.path
      this.subject = subjectId
      this.gradeCode = grade.code
      this.semester = this@SchoolbookSearchFragment.semester.code
      this.isSchooling = true
    })
  }

  private fun requestTeacherSchoolbooks(): d.a.e_2<ArrayList<Schoolbook>> {
    return appActivity.request(SubjectSchoolbooksRequest().apply {
      this.schoolbooksPath
      this.subjectId = this@SchoolbookSearchFragment.subjectId
      this.gradeCode = grade.code
      this.semester = this@SchoolbookSearchFragment.semester.code
      this.isEditionSchooling = true
    })
  }

  override fun onRefresh() {
    val gradeIndex = appActivity.currentUserSession.gradeIndex.get()
    grades.clear()
    grades.addAll(GradeOption.all())
    // An initial schoolbook's grade takes precedence over the grade index remembered in the
    // session; with neither, the first grade is used.
    grade = grades.firstOrNull { it.code == initialSchoolbook?.gradeCode } ?: grades[gradeIndex ?: 0]
    val observable  = (if (appActivity.currentUser.isStudent) requestStudentSchoolbooks() else requestTeacherSchoolbooks())
    observable
      .V(d.a.n.c.a_2.a())
      .y { swipeRefreshLayout.isRefreshing = false }
      .k0({
        schoolbooks.clear()
        schoolbooks.addAll(it)
        gradeTextView.text = grade.name
        semesterText.text = semester.name
        schoolbookRecyclerAdapter.notifyDataSetChanged()

        val pickerBuilder = c.c.a.g.a_2(appActivity
        ) { options1: Int, options2: Int, _: Int, _: View? ->
          applyFilter(options1, options2)
        }

        pickerBuilder.d(true, false, false)
        pickerBuilder.e(true)
        pickerBuilder.c("取消")
        pickerBuilder.b(ContextCompat.getColor(activity!!, R.color.student_theme))
        pickerBuilder.i("确定")
        pickerBuilder.h(ContextCompat.getColor(activity!!, R.color.red))
        // Selects the current grade and semester in the picker; indexOf gives -1 if the value is
        // not in the list.
        pickerBuilder.g(grades.indexOf(grade), Semester.all().indexOf(semester))
        pickerView = pickerBuilder.a()
        // The two columns are independent, so the picker callback's first two indices index grades
        // and semesters directly.
        pickerView!!.z(grades.map { it.name }, semesters.map { it.name }, null)

        // Both sections open the same two-column picker, so grade and semester are always changed
        // together.
        gradeSelectButton.setOnClickListener {
          pickerView!!.u()
        }
        semesterSelectButton.setOnClickListener {
          pickerView!!.u()
        }
      }, {
        appActivity.showError(it)
      })
  }

  /**
   * The result intent carries the chosen schoolbook and the subject id the fragment was opened
   * with.
   */
  fun finishWithSchoolbook() {
    // Choosing the schoolbook that was passed in returns RESULT_CANCELED instead of an unchanged
    // result; two null ids also compare equal here.
    if (selectedSchoolbook?.id == initialSchoolbook?.id) {
      appActivity.setResult(Activity.RESULT_CANCELED)
    } else {
      val intent = Intent().apply {
        putExtra("schoolbook", selectedSchoolbook)
        putExtra("subjectId", subjectId)
      }
      appActivity.setResult(Activity.RESULT_OK, intent)
    }
    appActivity.finish()
  }

  override fun onViewReady() {
    super.onViewReady()

    val semesterIndex = appActivity.currentUserSession.semesterIndex.get()
    semesters.clear()
    semesters.addAll((Semester.all()))

    subjectId = arguments!!.getLong("subjectId", 0)
    // The cast is to a non-null type, so a missing "schoolbook" argument throws even though
    // newInstance accepts null.
    initialSchoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    // Same precedence as grade: the initial schoolbook's semester wins, then the remembered
    // session index, then the first semester.
    semester = semesters.firstOrNull { it.code == initialSchoolbook?.semester } ?: semesters[semesterIndex ?: 0]

    schoolbookRecyclerAdapter = SchoolbookAdapter(schoolbooks, initialSchoolbook)
    recycleView.adapter = schoolbookRecyclerAdapter
    recycleView.layoutManager = LinearLayoutManager(appActivity)
    schoolbookRecyclerAdapter.n0 { _, _, i ->
      selectedSchoolbook = schoolbooks[i]
      finishWithSchoolbook()
    }

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posting defers the refresh until the layout is attached, so the spinner shows for the first
    // load.
    swipeRefreshLayout.post(Runnable {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    })
  }

  companion object {
    fun newInstance(subjectId: Long, schoolbook: Schoolbook?): SchoolbookSearchFragment {
      return SchoolbookSearchFragment().apply {
        arguments = bundleOf("subjectId" to subjectId, "schoolbook" to schoolbook)
      }
    }
  }
}
