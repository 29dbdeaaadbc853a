/*
 * Lets the user narrow a subject's schoolbooks by grade and semester, requested with the schooling
 * flag set to true, and closes the hosting activity with the book they tap. onViewReady fills the
 * semester list, reads the arguments, picks a starting semester, attaches the adapter and starts a
 * first refresh behind the spinner. onRefresh picks the grade, loads the books and then builds a
 * two-column grade/semester picker whose confirm calls applyFilter. applyFilter reloads the list
 * and saves the chosen indexes in userSession, where the next screen falls back to them. semester
 * has to be set before onRefresh, and grade before any request, because both request builders read
 * these lateinit fields.
 */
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
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.request.SchoolbookListRequest
import com.ll100.leaf.request.SubjectSchoolbooksRequest
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_schoolbook_search)
class SchoolbookSearchFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  val recycleView: RecyclerView by bindView(R.id.swipe_recycler)
  val gradeSelectButton: RelativeLayout by bindView(R.id.grade_select_section)
  val gradeTextView: TextView by bindView(R.id.filter_grade_text)
  val semesterSelectButton: RelativeLayout by bindView(R.id.semester_select_section)
  val semesterText: TextView by bindView(R.id.filter_semester_text)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_container)
  private var subjectId: Long = 0
  private var initialSchoolbook: Schoolbook? = null
  var selectedSchoolbook: Schoolbook? = null
  lateinit var semester: Semester
  lateinit var grade: GradeOption
  /**
   * Stays null until the first successful refresh builds it; the two filter buttons get their
   * click listeners only at that point.
   */
  var pickerView: com.bigkoo.pickerview.view.OptionsPickerView<String>? = null

  private val appActivity get() = appActivity()
  internal lateinit var schoolbookRecyclerAdapter: SchoolbookAdapter
  private val grades = ArrayList<GradeOption>()
  private val semesters = ArrayList<Semester>()
  val schoolbooks = mutableListOf<Schoolbook>()

  /**
   * The arguments are the picker's column positions. Example: options1 = 2 and options2 = 1 select
   * grades[2] and semesters[1], and the labels update before the reload starts.
   */
  private fun applyFilter(gradeNum: Int, semesterNum: Int) {
    grade = grades[gradeNum]
    semester = semesters[semesterNum]
    gradeTextView.text = grade.name
    semesterText.text = semester.name
    val observable  = (if (appActivity.requireAccount().isStudent) requestStudentSchoolbooks() else requestTeacherSchoolbooks())
    observable
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe({
        schoolbooks.clear()
        schoolbooks.addAll(it)
        schoolbookRecyclerAdapter.notifyDataSetChanged()
      }, {
        appActivity.showError(it)
      })
    // The indexes are saved when the filter is applied, not when its response arrives, so they
    // persist even if the request fails.
    appActivity.userSession.selectSemesterIndex.set(semesterNum)
    appActivity.userSession.selectGradeIndex.set(gradeNum)
  }

  /**
   * Both builders send the grade code and the semester code of the current selection, with the
   * schooling flag true.
   */
  private fun requestStudentSchoolbooks(): io.reactivex.Observable<ArrayList<Schoolbook>> {
    return appActivity.request(SchoolbookListRequest().apply {
      this.setPath()
      this.setSubject(subjectId)
      this.setGradeCode(grade.code)
      this.setSemester(this@SchoolbookSearchFragment.semester.code)
      this.setSchooling(true)
    })
  }

  private fun requestTeacherSchoolbooks(): io.reactivex.Observable<ArrayList<Schoolbook>> {
    return appActivity.request(SubjectSchoolbooksRequest().apply {
      this.prepare()
      this.setSubjectId(this@SchoolbookSearchFragment.subjectId)
      this.setGradeCode(grade.code)
      this.setSemester(this@SchoolbookSearchFragment.semester.code)
      this.setEditionSchooling(true)
    })
  }

  override fun onRefresh() {
    val gradeIndex = appActivity.userSession.selectGradeIndex.get()
    grades.clear()
    grades.addAll(GradeOption.options)
    // The grade of the initial schoolbook wins; otherwise the saved index is used, otherwise 0.
    // Example: no code match and no saved index gives grades[0].
    grade = grades.firstOrNull { it.code == initialSchoolbook?.gradeCode } ?: grades[gradeIndex ?: 0]
    val observable  = (if (appActivity.requireAccount().isStudent) requestStudentSchoolbooks() else requestTeacherSchoolbooks())
    observable
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({
        schoolbooks.clear()
        schoolbooks.addAll(it)
        gradeTextView.text = grade.name
        semesterText.text = semester.name
        schoolbookRecyclerAdapter.notifyDataSetChanged()

        // A new picker is built on every successful refresh and replaces the earlier one.
        val pickerBuilder = com.bigkoo.pickerview.builder.OptionsPickerBuilder(appActivity
        ) { options1: Int, options2: Int, _: Int, _: View? ->
          applyFilter(options1, options2)
        }

        // Only the first (grade) column wraps around.
        pickerBuilder.setCyclic(true, false, false)
        pickerBuilder.setOutSideCancelable(true)
        pickerBuilder.setCancelText("取消")
        pickerBuilder.setCancelColor(ContextCompat.getColor(activity!!, R.color.student_theme))
        pickerBuilder.setSubmitText("确定")
        pickerBuilder.setSubmitColor(ContextCompat.getColor(activity!!, R.color.red))
        // Opens the picker on the current grade and semester, looked up by position.
        pickerBuilder.setSelectOptions(grades.indexOf(grade), Semester.getList().indexOf(semester))
        pickerView = pickerBuilder.build()
        // The columns are not linked, and the null third column leaves only two.
        pickerView!!.setNPicker(grades.map { it.name }, semesters.map { it.name }, null)

        // Both buttons open the same picker, so either one changes the grade and the semester
        // together.
        gradeSelectButton.setOnClickListener {
          pickerView!!.show()
        }
        semesterSelectButton.setOnClickListener {
          pickerView!!.show()
        }
      }, {
        appActivity.showError(it)
      })
  }

  fun finishWithSchoolbook() {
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

    // Falls back to index 0 when no semester index has been saved.
    val semesterIndex = appActivity.userSession.selectSemesterIndex.get()
    semesters.clear()
    semesters.addAll((Semester.getList()))

    subjectId = arguments!!.getLong("subjectId", 0)
    initialSchoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
    // The semester of the initial schoolbook wins over the saved index, as the grade does in
    // onRefresh.
    semester = semesters.firstOrNull { it.code == initialSchoolbook?.semester } ?: semesters[semesterIndex ?: 0]

    schoolbookRecyclerAdapter = SchoolbookAdapter(schoolbooks, initialSchoolbook)
    recycleView.adapter = schoolbookRecyclerAdapter
    recycleView.layoutManager = LinearLayoutManager(appActivity)
    // The position indexes the same schoolbooks list that the adapter displays.
    schoolbookRecyclerAdapter.setOnItemClickListener { _, _, i ->
      selectedSchoolbook = schoolbooks[i]
      finishWithSchoolbook()
    }

    swipeRefreshLayout.setOnRefreshListener(this)
    // Setting isRefreshing in code does not call the listener, so onRefresh is called directly.
    // Posting delays both calls until the layout can show the spinner.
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
