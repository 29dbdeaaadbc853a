/*
 * Shows the test-paper pages that still have answers waiting to be checked, opens one question at
 * a time for checking, and shrinks the list as results come back. onSessionReady reads the
 * homework, students, paper, interpretation and answer sheets from the intent, then preparePages
 * groups pending answers by question and builds pages, and showPages binds them to the
 * RecyclerView. onActivityResult trims the in-memory answer inputs, rebuilds the pages and
 * finishes once none remain. preparePages must run before showPages, since it sets questionRepo
 * and suiteRepo, which the click handler reads.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.ui.common.testable.HeadingEntry
import com.ll100.leaf.ui.common.testable.MergeLastPageRule
import com.ll100.leaf.ui.common.testable.PageBuilder
import com.ll100.leaf.ui.common.testable.QuestionPage
import com.ll100.leaf.ui.common.testable.TestablePage
import com.ll100.leaf.ui.common.testable.PageSection
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.QuestionDetailIndex as Interpretation
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.model.StudentHolder as Workathoner
import org.jetbrains.anko.startActivityForResult
import java.io.Serializable

@Version(R.layout.activity_homework_check_preview)
class CheckTestPaperActivity : AccountActivity() {

  companion object {
    /**
     * Each value is both returned by its accessor for use as a request code and compared as a
     * result code in onActivityResult.
     */
    private var checkedResultCode = 101
    private var uncheckedResultCode = 103
    fun uncheckedRequestCode() = uncheckedResultCode
    fun checkedRequestCode() = checkedResultCode
  }

  lateinit var homework: Homework
  lateinit var answerSheets: ArrayList<AnswerSheet>
  lateinit var testPaperInfo: TestPaperInfo
  lateinit var interpretation: Interpretation
  lateinit var suiteRepo: MediaLoader
  lateinit var questionRepo: QuestionIdCollector

  val checkPreviewRecycleView: RecyclerView
    get() = findViewById(R.id.homework_check_preview_recycle)!!
  var workathoners: ArrayList<Workathoner> = arrayListOf()

  private var questionIds = arrayListOf<Long>()
  /**
   * Maps a question id to every sheet holding at least one pending input for it. It is a set, so a
   * sheet with two pending inputs on question 5 is listed once under 5.
   */
  var answerSheetsByQuestion: MutableMap<Long, MutableSet<AnswerSheet>> = hashMapOf()
  private val pages = arrayListOf<TestablePage>()

  override fun onSessionReady(savedInstanceState: Bundle?) {
    super.onSessionReady(savedInstanceState)
    // All five extras are cast without a null check, so the launching screen must supply each of
    // them.
    homework = intent.getSerializableExtra("homework") as Homework
    workathoners = intent.getSerializableExtra("workathoners") as ArrayList<Workathoner>
    testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
    interpretation = intent.getSerializableExtra("interpretation") as Interpretation
    answerSheets = intent.getSerializableExtra("answerSheets") as ArrayList<AnswerSheet>
    setToolbarTitle("请批改主观题")
    preparePages()
    showPages()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Inputs whose questionInputId was reported as checked are removed from every sheet, so they
    // stop counting as pending.
    if (resultCode == checkedResultCode) {
      val checkedQuestionInputIds = data?.getSerializableExtra("checkedQuestionInputIds") as ArrayList<Long>
      answerSheets.forEach { answerSheet ->
        answerSheet.answerInputs = answerSheet.answerInputs.filter {
          !checkedQuestionInputIds.contains(it.questionInputId)
        } as MutableList<AnswerInput>
      }
    } else if (resultCode == uncheckedResultCode) {
      // Sheets whose id is a key in the mapping keep their inputs for questionId; every other
      // sheet drops all inputs for that question.
      val uncheckedQuestionMapping = data?.getSerializableExtra("uncheckedQuestionMapping") as MutableMap<Long, List<Long>>
      val questionId = data.getLongExtra("questionId", 0)
      answerSheets
          .filter { !uncheckedQuestionMapping.containsKey(it.id) }
          .forEach { answerSheet ->
            answerSheet.answerInputs = answerSheet.answerInputs.filter { it.questionId != questionId } as MutableList<AnswerInput>
          }
    }
    // Rebuilding also runs for any other result code, with the data left unchanged.
    preparePages()
    if (pages.size == 0) finish() else showPages()
    super.onActivityResult(requestCode, resultCode, data)
  }

  private fun preparePages() {
    // Cleared first because this also runs after each returned result.
    questionIds.clear()
    pages.clear()
    answerSheetsByQuestion.clear()

    for (answerSheet in answerSheets) {
      for (answerInput in answerSheet.answerInputs) {
        if (answerInput.state == AnswerState.pending) {
          answerSheetsByQuestion.set(answerInput.questionId, answerSheetsByQuestion[answerInput.questionId] ?: mutableSetOf())
          answerSheetsByQuestion[answerInput.questionId]!!.add(answerSheet)
        }
      }
    }

    // A question page is kept only if its first question has pending answers; heading entries are
    // always kept and any other page type is dropped.
    val builder: PageBuilder = MergeLastPageRule(false).apply {
      this.pageFilter = { page: TestablePage, section: PageSection ->
        when (page) {
          is QuestionPage -> answerSheetsByQuestion[page.questions.first().id] != null
          is HeadingEntry -> true
          else -> false
        }
      }
    }

    // When the homework names a partition, only entries from that partition are paged.
    val filteredEntries = if (homework.testPaperPartitionId != null) {
      testPaperInfo.testPaperEntries.filter { it.partitionId == homework.testPaperPartitionId }
    } else {
      testPaperInfo.testPaperEntries
    }

    builder.process(filteredEntries, testPaperInfo.buildQuestionRepo(), testPaperInfo.buildSuiteRepo())
    // The predicate keeps only collections with at least one QuestionPage, so headings alone never
    // form a page.
    pages.addAll(builder.buildPages { it.any { it is QuestionPage } })
    questionRepo = builder.questionRepo
    suiteRepo = builder.suiteRepo
  }

  private fun showPages() {
    // The click handler finds the question by the entry's questionId (-1 when null) and its suite
    // by suiteId, then passes only that question's pending sheets on.
    checkPreviewRecycleView.adapter = StatisticsPageAdapter(pages, answerSheetsByQuestion, questionRepo) { questionEntry ->
      val question = questionRepo.idIndex.getLast(questionEntry.questionId ?: -1L)!!
      val suite = suiteRepo.idIndex.getLast(question.suiteId ?: -1L)
      startActivityForResult<CheckQuestionActivity>(
          checkedRequestCode(),
          "testPaperInfo" to testPaperInfo,
          "questionEntry" to questionEntry,
          "answerSheets" to answerSheetsByQuestion[question.id]?.toList() as Serializable,
          "workathoners" to workathoners as Serializable,
          "homework" to homework,
          "interpretation" to interpretation,
          "suite" to suite
      )
    }
    // A new adapter is built on each call, so the list always reflects the latest pages.
    checkPreviewRecycleView.layoutManager = LinearLayoutManager(this)
    val adapter = checkPreviewRecycleView.adapter as StatisticsPageAdapter
    adapter.notifyDataSetChanged()
  }
}
