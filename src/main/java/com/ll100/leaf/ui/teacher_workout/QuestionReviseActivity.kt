/*
 * Lets a teacher revise the scores and comments on one question's answer inputs in a student's
 * answer sheet. onSessionReady reads the extras and looks up the question from the paper bundle.
 * bindAnswerInputs then shows a check fragment and a list of that question's inputs. Each row's
 * submit callback goes to reviseAnswerInput, which sends the score and comment, puts the returned
 * input into the list, rebinds the screen and posts an event. On back, the list is written onto
 * the sheet and returned as the activity result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import viewbinding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.QuestionDetailIndex as Interpretation
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.model.StudentHolder as Workathoner
import com.ll100.leaf.request.AnswerInputRequest
import app.metadata.Version
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus

@Version(value = R.layout.activity_question_revise)
class QuestionReviseActivity : AccountActivity() {
  lateinit var questionEntry: TestPaperEntry
  lateinit var homework: Homework
  lateinit var question: Question
  lateinit var answerSheet: AnswerSheet
  lateinit var workathoner: Workathoner
  lateinit var testPaperInfo: TestPaperInfo
  lateinit var questionRepo: QuestionIdCollector
  lateinit var interpretation: Interpretation
  var answerInputs = mutableListOf<AnswerInput>()
  /**
   * Nullable because the extra is read with a safe cast: if it is absent or of another type, this
   * is null, and null is passed on to the fragment unchanged.
   */
  private var questionSuites: QuestionSuite? = null
  val recyclerView: RecyclerView by bindView(R.id.question_revise_list)

  @Throws(AccountInvalidException::class)
  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    // Every extra except questionSuite uses a hard cast, so the caller must supply each one with
    // exactly these types or the screen fails during setup.
    questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
    answerSheet = intent.getSerializableExtra("answerSheet") as AnswerSheet
    workathoner = intent.getSerializableExtra("workathoner") as Workathoner
    questionSuites = intent.getSerializableExtra("questionSuite") as? QuestionSuite
    homework = intent.getSerializableExtra("homework") as Homework
    testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
    interpretation = intent.getSerializableExtra("interpretation") as Interpretation

    questionRepo = testPaperInfo.buildQuestionRepo()
    // Both the entry's questionId and the repo lookup are asserted non-null, so an entry without
    // an id, or with an id the bundle lacks, throws here.
    question = questionRepo.idIndex.getLast(questionEntry.questionId!!)!!
    answerInputs = answerSheet.answerInputs
    setToolbarTitle("${workathoner.student.name} 的作业")
    bindAnswerInputs(answerInputs)
  }

  private fun bindAnswerInputs(answerInputs: List<AnswerInput>) {
    // replace rather than add, so each rebind after a revision leaves exactly one check fragment
    // in the container.
    supportFragmentManager.beginTransaction()
      .replace(R.id.question_revise_fragment_layout, TeacherHomeworkCheckFragment.newInstance(questionEntry, answerSheet, workathoner.student.name, questionSuites, testPaperInfo, interpretation)).commit()
    // Keeps only this question's inputs, ordered by questionInputId, so the row position follows
    // input order; ids 7 and 3 become rows for 3 then 7.
    val targetAnswers = answerInputs.filter{ it.questionId == question.id }.sortedBy { it.questionInputId }
    recyclerView.adapter = QuestionReviseAdapter(targetAnswers, this@QuestionReviseActivity.questionEntry, this@QuestionReviseActivity.testPaperInfo) { this.reviseAnswerInput(it) }
    recyclerView.layoutManager = LinearLayoutManager(this)
    val decoration = SkipLastDividerDecoration(this@QuestionReviseActivity, DividerItemDecoration.VERTICAL)
    recyclerView.addItemDecoration(decoration)
  }

  private fun reviseAnswerInput(answerInput: AnswerInput) {
    showProgressDialog("正在提交修改")
    // The score is asserted non-null, so the edit dialog must have set one before invoking the
    // callback.
    val request = AnswerInputRequest().also {
      it.setAnswerInputPath()
      it.setAnswerInputId(answerInput.id)
      it.setAnswerSheetId(answerSheet.id)
      it.setHomeworkId(homework.id)
      it.setScore(answerInput.score!!)
      it.addComment(answerInput.comment)
    }

    this.request(request).observeOn(AndroidSchedulers.mainThread())
      .subscribe({ userInput ->
        dismissDialog()
        // The server's copy replaces the local entry with the same questionInputId, found by
        // position in the sheet's list, and the rebind makes the list show the returned values.
        answerInputs = answerSheet.answerInputs
        val current = answerInputs.firstOrNull { ai -> ai.questionInputId == userInput.questionInputId }
        val index = answerInputs.indexOf(current)
        answerInputs[index] = userInput
        bindAnswerInputs(answerInputs)

        // Notifies any EventBus subscribers of TeacherWorkoutPlaceholder that an input was
        // revised.
        EventBus.getDefault().post(TeacherWorkoutPlaceholder())
      }, {
        showError(it)
      })
  }

  override fun onBackPressed() {
    // Returns the revised sheet to the caller under reviseRequestCode so it can replace its stale
    // copy.
    answerSheet.answerInputs = answerInputs
    val intent = Intent()
    intent.putExtra("answerSheet", answerSheet)
    setResult(WorkathonersQuestionStateActivity.reviseRequestCode, intent)
    super.onBackPressed()
  }

}
