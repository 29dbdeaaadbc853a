/*
 * Base screen for a student's workout: once the session is ready it loads the student account and
 * the homework and workathon from the launching intent, and it builds the request for the
 * homework's paper detail. onSessionReady must run before anything reads homework3, workathon3,
 * helper or requestHomeworkDetail, since those are lateinit and throw until set.
 */
package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperItem
import com.ll100.leaf.model.User
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.HomeworkPaperRequest
import io.reactivex.Observable
import timber.log.Timber

open class BaseWorkoutActivity : AccountActivity(), HomeworkHolder {
  override var homeworkPaper: HomeworkPaper? = null
  /**
   * Delegates to homeworkPaper, so both names read and write the same value.
   */
  var homeworkPaper3: HomeworkPaper? by this::homeworkPaper

  open lateinit var account: User
  open lateinit var homework3: Homework
  open lateinit var workathon3: Workathon
  val homework: Homework get() = homework3
  val workathon: Workathon get() = workathon3

  protected lateinit var helper: WorkoutStatusHelper

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    account = requireStudent()

    val intent = intent
    // A missing extra makes the non-null cast throw, so the launching intent must carry both keys.
    homework3 = intent.getSerializableExtra("homework3") as Homework
    workathon3 = intent.getSerializableExtra("workathon3") as Workathon

    helper = WorkoutStatusHelper(this)
    Timber.i("Homework: %s", homework3.id)
  }

  fun requestHomeworkDetail(): Observable<HomeworkPaperItem> {
    val req = HomeworkPaperRequest()
    req.setEndpoint()
    req.setHomeworkId(homework3.id)
    return request(req)
  }
}
