/*
 * Shows the schoolbooks of one subject, requested with the schooling flag set to false, as a list
 * grouped by edition name, and closes the hosting activity as soon as one is tapped. newInstance
 * stores the subject id and the current schoolbook in the arguments, and onViewReady reads them
 * back. onViewReady then attaches an EditionListAdapter over the shared schoolbookGroups list and
 * sends the student or the teacher request, depending on the account. When the response arrives on
 * the main thread, it refills that list. A tap goes to finishWithSchoolbook, which decides the
 * activity result.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.teacher_workout.EditionListAdapter
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.request.SchoolbookListRequest
import com.ll100.leaf.request.SubjectSchoolbooksRequest
import viewbinding.bindView

@app.metadata.Version(R.layout.fragment_schoolbook_others)
class SchoolbookOthersFragment : BaseFragment() {
  val recycleView: RecyclerView by bindView(R.id.swipe_recycler)

  /**
   * Holds 0 until onViewReady reads the "subjectId" argument, so the request builders must run
   * only after that.
   */
  private var subjectId: Long = 0
  private var initialSchoolbook: Schoolbook? = null
  var selectedSchoolbook: Schoolbook? = null

  private val appActivity get() = appActivity()
  lateinit var schoolbookAdapter: EditionListAdapter
  /**
   * The adapter keeps this same list instance, so new data has to be written into it in place and
   * then announced with notifyDataSetChanged.
   */
  val schoolbookGroups = mutableListOf<Pair<String, List<Schoolbook>>>()

  /**
   * Student variant: it asks for the subject's schoolbooks with the schooling flag false.
   */
  private fun requestStudentSchoolbooks(): io.reactivex.Observable<ArrayList<Schoolbook>> {
    return appActivity.request(SchoolbookListRequest().apply {
      this.setPath()
      this.setSubject(subjectId)
      this.setSchooling(false)
    })
  }

  /**
   * Teacher variant of the same query, built on a different request type.
   */
  private fun requestTeacherSchoolbooks(): io.reactivex.Observable<ArrayList<Schoolbook>> {
    return appActivity.request(SubjectSchoolbooksRequest().apply {
      this.prepare()
      this.setSubjectId(this@SchoolbookOthersFragment.subjectId)
      this.setEditionSchooling(false)
    })
  }

  /**
   * Compares ids through safe calls, so two null books also count as unchanged. Example: initial
   * id 5 and picked id 5 give RESULT_CANCELED, while a picked id 7 gives RESULT_OK with the book
   * and the subject id as extras.
   */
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

    subjectId = arguments!!.getLong("subjectId", 0)
    initialSchoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook

    // The click callback records the tapped book and closes the screen at once, with no confirm
    // step.
    schoolbookAdapter = EditionListAdapter(schoolbookGroups, initialSchoolbook) {
      selectedSchoolbook = it
      finishWithSchoolbook()
    }
    recycleView.adapter = schoolbookAdapter
    recycleView.layoutManager = LinearLayoutManager(appActivity)

    val observable  = (if (appActivity.requireAccount().isStudent) requestStudentSchoolbooks() else requestTeacherSchoolbooks())
    observable
      .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe({ schoolbooks ->
        // Group by edition name, keeping the order in which editions first appear
        val  groups = schoolbooks.groupBy{ it.editionName }
        // Clearing first makes a second response replace the groups instead of appending to them;
        // toList turns each map entry into an (editionName, books) pair.
        schoolbookGroups.clear()
        schoolbookGroups.addAll(groups.toList())
        schoolbookAdapter.notifyDataSetChanged()
      }, {
        appActivity.showError(it)
      })
  }

  companion object {
    fun newInstance(subjectId: Long, schoolbook: Schoolbook?): SchoolbookOthersFragment {
      return SchoolbookOthersFragment().apply {
        arguments = bundleOf("subjectId" to subjectId, "schoolbook" to schoolbook)
      }
    }
  }

}
