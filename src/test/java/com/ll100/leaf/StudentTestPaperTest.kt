/*
 * Drives the student's test-paper flow end to end under Robolectric. Each test starts an AppDriver
 * backed by its own server data, signs in through ScreenStack and opens a paper from a homework
 * list. It then answers, submits or revises on the pager screens and checks what the screens show
 * and what the server stored. The helpers run in order: openTestPaper, startAnswering, then
 * answerAll or answerPage with nextPage, and finally submit, after which sheets and sheetInputs
 * read the server's answer_sheets. Tests that edit server data do so before signing in, so the app
 * loads the changed records.
 */
package com.ll100.leaf

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.AnswerInputView
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionInputLayout
import com.ll100.leaf.ui.common.testable.QuestionSuiteDialog
import com.ll100.leaf.ui.common.testable.QuestionStatGridView
import com.ll100.leaf.ui.common.testable.QuestionSuitePreviewDialog
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.ResultCodes
import com.ll100.leaf.ui.common.testable.RevisionDialog
import com.ll100.leaf.ui.student_workout.TestPaperRevisingActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StudentTestPaperTest {
  /**
   * JUnit builds a new instance for every test method, so each test gets a freshly started driver
   * and its own screen stack.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  /**
   * Stops the driver after every test so no app or server state carries into the next one.
   */
  @After
  fun stop() = driver.stop()

  private fun openTestPaper(name: String = "Unit 3 单元测试", list: String = "全部"): TestPaperActivity {
    // The class's sets of the listening, speaking and grading tests stay out of the list's first page.
    val data = driver.server.data
    // Deletes every workathoners row whose workathon_id is 2011, 3001 or 3002. This must run
    // before sign-in, because the homework list is fetched only after that.
    data.records("workathoners").filter { it.get("workathon_id").asLong in listOf(2011L, 3001L, 3002L) }.forEach { data.delete("workathoners", it.get("id").asLong) }
    screens.signIn("student", "student123", R.id.student_homework)
    // tap returns the activity that the tap brought to the front. Here that is the paper opened
    // from the row named in the chosen list tab.
    val paper = screens.tap(screens.homeworkRow(screens.homeworkList(list), name)) as TestPaperActivity
    // Waits for the click listener as well as visibility, since tapping the start button before
    // its listener is attached would do nothing.
    screens.until { paper.startSection.isShown && paper.startSection.startButton.hasOnClickListeners() }
    return paper
  }

  /**
   * Taps the start (or continue) button; returns the answering screen it opens.
   */
  private fun startAnswering(paper: TestPaperActivity, tap: Boolean = true): TestPaperPageActivity {
    // Callers pass tap = false when they have already tapped the button themselves, as the draft
    // test does so it can read the dialog first.
    if (tap) screens.tap(paper.startSection.startButton)
    // Continuing a draft asks first.
    if (screens.dialogs().lastOrNull() is android.app.AlertDialog) screens.confirm()
    screens.until { driver.current is TestPaperPageActivity }
    val answering = driver.current as TestPaperPageActivity
    // Waits until the pager has an adapter and at least one laid-out child, so that page() and
    // pageCount() have something to work on.
    screens.until { answering.viewPager.adapter != null && answering.viewPager.childCount > 0 }
    return answering
  }

  /**
   * Both the answering and the revising screens are passed here. It returns the root view of the
   * page the pager currently shows.
   */
  private fun page(answering: ResultCodes): View {
    // Asks the adapter for the item at the current position and treats it as a Fragment. The !! on
    // view assumes the fragment has already built its view, which is why callers settle before
    // calling this.
    val fragment = answering.viewPager.adapter!!.instantiateItem(answering.viewPager, answering.viewPager.currentItem) as Fragment
    return fragment.view!!
  }

  /**
   * Answers what the page shows: taps the options of the answers, types the blank and the text.
   */
  private fun answerPage(answering: ResultCodes, answers: Map<String, String>) {
    // The student reads the page a moment before answering.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val root = page(answering)
    // An option is clicked when any text it shows is in the comma-split option answer. For
    // example, with "it,on,正确", an option showing "on" is tapped and one showing "in" is not.
    for (option in screens.all<OptionView>(root)) {
      if (screens.texts(option).any { answers["option"]?.split(",")?.contains(it) == true }) option.performClick()
      // Settles after every option, whether clicked or not, because a click can move the pager on
      // by itself.
      driver.settle()
    }
    // With no "text" key, the area is set to null, which leaves it empty.
    for (area in screens.all<QuestionTextAreaView>(root)) area.textArea.setText(answers["text"])
    // A blank opens its input box when tapped.
    for (blank in screens.all<QuestionInputLayout>(root)) {
      blank.performClick()
      driver.settle()
      // Fills every EditText on the page except those inside a text area. A page with several
      // blanks therefore rewrites all open boxes on each pass, all with the same "blank" answer.
      for (edit in screens.all<EditText>(root).filter { it.parent !is QuestionTextAreaView }) edit.setText(answers["blank"])
    }
    driver.settle()
  }

  private fun nextPage(answering: ResultCodes) {
    // On the answering screen, the toolbar menu view is the next-page control.
    answering.findViewById<View>(R.id.toolbar_menu)!!.performClick()
    driver.settle()
  }

  /**
   * Answers page after page up to the last one; a chosen option moves on by itself, other pages
   * by the next-page button.
   */
  private fun answerAll(answering: TestPaperPageActivity, answers: Map<String, String>) {
    // Stops before the last page, so the submit page itself is never answered. With a single page,
    // the loop does not run.
    while (answering.viewPager.currentItem < answering.pageCount() - 1) {
      val at = answering.viewPager.currentItem
      answerPage(answering, answers)
      // Presses next only when answering left the pager where it was. After an option
      // auto-advances, a second move would skip an unanswered page.
      if (answering.viewPager.currentItem == at) nextPage(answering)
    }
  }

  private fun submit(answering: TestPaperPageActivity) {
    // The submit button lives on the last page, so the pager must already be there. answerAll
    // leaves it there.
    page(answering).findViewById<View>(R.id.preview_submit_button)!!.performClick()
    driver.settle()
  }

  /**
   * Returns the server's answer sheets for one homework, defaulting to homework 2101, the paper
   * opened by default.
   */
  private fun sheets(homework: Long = 2101) = driver.server.data.where("answer_sheets", "_homework_id", homework)

  /**
   * Keys the newest sheet's answer inputs by question input id. If two inputs share an id, the
   * later one wins.
   */
  private fun sheetInputs(): Map<Long, com.google.gson.JsonObject> =
    sheets().last().getAsJsonArray("answer_inputs").map { it.asJsonObject }
      .associateBy { it.get("question_input_id").asLong }

  @Test
  fun aStudentAnswersEachKindOfQuestionSubmitsAndSeesTheResult() {
    val paper = openTestPaper()
    val answering = startAnswering(paper)
    // One answer map serves every page: the options to tap, the word for the blank and the passage
    // for the text area.
    val answers = mapOf("option" to "it,on,正确", "blank" to "eraser", "text" to "I have a pen and a ruler. My eraser is white.")
    answerAll(answering, answers)
    // Every question answered: the sheet goes in without asking.
    submit(answering)
    screens.until { answering.isFinishing }
    // The answering screen hands its result back to the paper.
    assertTrue(screens.follow() === paper)
    screens.until { paper.answerSheet?.submittedAt != null && !paper.startSection.isShown }

    // The sheet comes back submitted with the answers given, graded against the paper's answers;
    // the text is the teacher's to check.
    val inputs = paper.answerSheet!!.answerInputs.associateBy { it.questionInputId }
    // The sheet stores option letters (A, B, T), not the option texts that were tapped.
    assertEquals(listOf("A", "B", "T", "eraser", "I have a pen and a ruler. My eraser is white."),
      listOf(25011L, 25021L, 25031L, 25041L, 25051L).map { inputs[it]!!.answerText })
    // Only the second question, 25021, is wrong. The text answer stays pending rather than being
    // graded.
    assertEquals(listOf("correct", "wrong", "correct", "correct", "pending"),
      listOf(25011L, 25021L, 25031L, 25041L, 25051L).map { inputs[it]!!.state.name })
    assertEquals("15", paper.answerSheet!!.score.toPlainString())
    // The single revision item is question 2502, the one whose input was marked wrong.
    assertEquals(listOf(2502L), paper.answerSheet!!.revisionItems.map { it.questionId })
    // Submitting reuses the one sheet rather than creating a second.
    assertEquals(1, sheets().size)
    // The homework is finished now, with the sheet's result and the wrong question to revise.
    assertTrue(paper.homeworkPaper3!!.isFinished)
    // 3 correct out of 5 inputs gives 60%. The pending text does not count as correct. One wrong
    // question gives the 0/1 revision count.
    assertTrue(screens.texts(paper.window.decorView).containsAll(listOf("正确率", "60%", "已订正 0/1, 还需要订正 1 题")))
    // The result grid heads each part with the paper's heading.
    assertTrue(screens.texts(paper.window.decorView).containsAll(listOf("一、单项选择", "二、判断正误")))
  }

  @Test
  fun anEmptySheetIsRefusedAndUnansweredQuestionsAreAskedAboutThenCountedWrong() {
    val answering = startAnswering(openTestPaper())
    // Jumps straight to the last page without answering anything, to try submitting an empty
    // sheet.
    answering.viewPager.currentItem = answering.pageCount() - 1
    driver.settle()
    submit(answering)
    assertEquals("不能交白卷", ShadowToast.getTextOfLatestToast())
    // Refused locally: the screen stays open and no request ending in /submit reaches the server.
    assertTrue(!answering.isFinishing && driver.server.requestLog.none { it.endsWith("/submit") })

    // Page 1 is the first question, since page 0 holds the part's heading.
    answering.viewPager.currentItem = 1
    driver.settle()
    answerPage(answering, mapOf("option" to "it"))
    answering.viewPager.currentItem = answering.pageCount() - 1
    driver.settle()
    submit(answering)
    // Only 25011 was answered, so 4 of the 5 are counted as unfinished.
    assertEquals("您还有 4 题没有完成", screens.dialogMessage())
    screens.confirm()
    screens.until { answering.isFinishing }

    // Once the dialog is confirmed, every unanswered input is stored as wrong.
    assertEquals(listOf("correct", "wrong", "wrong", "wrong", "wrong"),
      listOf(25011L, 25021L, 25031L, 25041L, 25051L).map { sheetInputs()[it]!!.get("state").asString })
    // 1 correct out of 5 gives an accuracy of 20.
    assertEquals("20", sheets().last().get("accuracy").asString)
  }

  @Test
  fun aBlankOfTwoBoxesShowsBothBoxes() {
    // The spelling question's blank is written over two boxes.
    val group = driver.server.data.find("questions", 2504)!!.getAsJsonArray("formatted_content")[0].asJsonObject.getAsJsonArray("children")[1].asJsonObject
    // Appends a copy of the group's first child, giving the blank one more box before the app
    // loads the paper.
    group.getAsJsonArray("children").add(group.getAsJsonArray("children")[0].deepCopy())
    val answering = startAnswering(openTestPaper())
    answering.selectEntry(2607)
    driver.settle()
    screens.until { screens.all<QuestionInputLayout>(page(answering)).isNotEmpty() }
    // Each box shows up as its own AnswerInputView.
    assertEquals(2, screens.all<AnswerInputView>(page(answering)).size)
  }

  @Test
  fun aDraftIsKeptWhenTheStudentLeavesAndRestoredWhenTheyContinue() {
    val paper = openTestPaper()
    val answering = startAnswering(paper)
    answerPage(answering, mapOf("option" to "it"))
    // Moving on saves the answers given so far as the sheet's draft.
    screens.until { sheetInputs()[25011L]!!.get("answer_text").let { !it.isJsonNull && it.asString == "A" } }
    screens.back()
    // Leaving asks for confirmation; confirming closes the answering screen and returns to the
    // paper.
    assertTrue(screens.confirm() === paper)
    assertTrue(answering.isFinishing)
    screens.until { paper.startSection.startButton.text.toString() == "继续答题" }

    screens.tap(paper.startSection.startButton)
    assertEquals("您已完成 1 / 5 答题", screens.dialogMessage())
    // The start button was tapped just above to read the dialog, so it is not tapped again here.
    val again = startAnswering(paper, tap = false)
    // The draft's answer is back, and the pages open at the first question not answered.
    assertEquals("A", again.presenter.findAnswer(25011L)!!.answerText)
    // Page 0 is the heading and page 1 the answered first question, so page 2 is the first
    // question not answered.
    assertEquals(2, again.viewPager.currentItem)
    // The draft sheet is reused rather than a new one being made.
    assertEquals(1, sheets().size)
  }

  @Test
  fun aWrongAnswerIsRevisedFromTheUnrevisedList() {
    // Signs in directly instead of using openTestPaper, since this paper comes from the to-revise
    // list and needs no rows removed.
    screens.signIn("student", "student123", R.id.student_homework)
    val paper = screens.tap(screens.homeworkRow(screens.homeworkList("待订正"), "Unit 2 课堂小测")) as TestPaperActivity
    screens.until { paper.revisionView.isShown }
    assertTrue(screens.texts(paper.revisionView).contains("已订正 0/1, 还需要订正 1 题"))

    val revising = screens.tap(paper.revisionView.startReviseTextView) as TestPaperRevisingActivity
    screens.until { revising.viewPager.childCount > 0 }
    // Only the wrong question is asked again, after its part's heading.
    assertEquals(2, revising.pageCount())
    revising.viewPager.currentItem = 1
    driver.settle()
    assertTrue(screens.texts(page(revising)).contains("1.  — What's this? — It's ____ eraser."))
    // "an" is the option that makes this question right on the second try.
    answerPage(revising, mapOf("option" to "an"))
    // On the revising screen, the toolbar menu sends the revision, and the result comes back in a
    // RevisionDialog.
    revising.findViewById<View>(R.id.toolbar_menu)!!.performClick()
    screens.until { ShadowDialog.getLatestDialog() is RevisionDialog }
    val dialog = ShadowDialog.getLatestDialog() as RevisionDialog
    assertEquals("订正答题正确", dialog.titileTextView.text.toString())

    // The server marks the sheet's first revision item revised and sets homework paper 2305's
    // revised flag.
    val sheet = driver.server.data.find("answer_sheets", 2701)!!
    assertEquals("revised", sheet.getAsJsonArray("revision_items")[0].asJsonObject.get("state").asString)
    assertTrue(driver.server.data.find("homework_papers", 2305)!!.get("revised").asBoolean)
  }

  @Test
  fun aWrongQuestionWithNoHeadingBeforeItIsRevisedAlone() {
    // Removing the paper's first entry leaves the wrong question with nothing before it, so the
    // revising screen holds one page instead of two.
    driver.server.data.find("test_papers", 2402)!!.getAsJsonArray("_entries").remove(0)
    screens.signIn("student", "student123", R.id.student_homework)
    val paper = screens.tap(screens.homeworkRow(screens.homeworkList("待订正"), "Unit 2 课堂小测")) as TestPaperActivity
    screens.until { paper.revisionView.isShown }
    val revising = screens.tap(paper.revisionView.startReviseTextView) as TestPaperRevisingActivity
    screens.until { revising.viewPager.adapter != null }
    assertEquals(1, revising.pageCount())
  }

  @Test
  fun theResultGridOfAPaperHasCellsAbout55dpWide() {
    screens.signIn("student", "student123", R.id.student_homework)
    val paper = screens.tap(screens.homeworkRow(screens.homeworkList("待订正"), "Unit 2 课堂小测")) as TestPaperActivity
    // Waits until at least one result grid is visible before reading column counts.
    screens.until { screens.all<QuestionStatGridView>(paper.window.decorView).any { it.isShown } }
    // The screen is 400dp wide, so about seven 55dp cells fit on a row.
    for (grid in screens.all<QuestionStatGridView>(paper.window.decorView)) assertTrue("${grid.numColumns}", grid.numColumns in 1..8)
  }

  @Test
  fun withoutAMembershipTheAnswersAreNotFetchedAndRevisingAsksForOne() {
    // Marks the student's first subscription as expired before sign-in, so the app sees no active
    // membership.
    val subscription = driver.server.data.find("users", 1001)!!.getAsJsonArray("subscriptions")[0].asJsonObject
    subscription.addProperty("expired_on", "2026-01-01T00:00:00+08:00")
    subscription.addProperty("is_expired", true)
    screens.signIn("student", "student123", R.id.student_homework)
    val paper = screens.tap(screens.homeworkRow(screens.homeworkList("待订正"), "Unit 2 课堂小测")) as TestPaperActivity
    screens.until { paper.revisionView.isShown }
    // With no membership, the paper loads without asking the server for any /interpretation.
    assertTrue(driver.server.requestLog.none { it.endsWith("/interpretation") })

    // No revising screen opens: the paper stays on top and asks for a membership.
    assertTrue(screens.tap(paper.revisionView.startReviseTextView) === paper)
    assertEquals("该功能需要开通会员后才能使用, 请提醒家长在家长端为你开通会员.\n学生账号: s1001", screens.dialogMessage())
  }

  @Test
  fun aPassageOpensBesideItsQuestionsAndItsQuestionsBesideThePassage() {
    val paper = openTestPaper("Unit 4 阅读理解", "未完成")
    val answering = startAnswering(paper)
    // The pages: the part's heading, the passage, its two questions, and the submit page.
    assertEquals(5, answering.pageCount())
    answering.viewPager.currentItem = 1
    driver.settle()
    assertTrue(screens.texts(page(answering)).contains("Tom has a red schoolbag. His books are in it. His keys are on the sofa."))
    // On the passage page, only the button listing its questions is shown.
    assertEquals(listOf(View.VISIBLE, View.GONE), listOf(answering.previewButton.visibility, answering.suiteButton.visibility))

    // On the passage, the button opens the list of its questions with their options.
    val questions = screens.tap(answering.previewButton) as QuestionSuiteDialog
    screens.until { screens.texts(questions.contentLayout).isNotEmpty() }
    assertEquals(listOf("1.  What colour is Tom's schoolbag?", "A", "red", "B", "blue", "C", "black", "2.  Tom's keys are in his schoolbag.", "T", "正确", "F", "错误"),
      screens.texts(questions.contentLayout))
    // The preview button hides while its dialog is open and comes back once the dialog is closed.
    assertEquals(View.GONE, answering.previewButton.visibility)
    assertTrue(screens.tap(questions.closeButton) === answering)
    assertEquals(View.VISIBLE, answering.previewButton.visibility)

    // On a question of the passage, the other button opens the passage again.
    answering.viewPager.currentItem = 2
    driver.settle()
    // On a question of the passage, the buttons swap: only the passage button is shown.
    assertEquals(listOf(View.GONE, View.VISIBLE), listOf(answering.previewButton.visibility, answering.suiteButton.visibility))
    val passage = screens.tap(answering.suiteButton) as QuestionSuitePreviewDialog
    screens.until { screens.texts(passage.contentLayout).isNotEmpty() }
    assertEquals(listOf("Tom has a red schoolbag. His books are in it. His keys are on the sofa."), screens.texts(passage.contentLayout))
    assertTrue(screens.tap(passage.closeButton) === answering)
    assertEquals(View.VISIBLE, answering.suiteButton.visibility)

    // The questions are answered on their pages, and the sheet is graded against the paper's answers.
    answerAll(answering, mapOf("option" to "red,错误"))
    submit(answering)
    screens.until { answering.isFinishing }
    // Returns to the paper so the submitted result is handed back before reading the server.
    screens.follow()
    val inputs = sheets(4101).single().getAsJsonArray("answer_inputs").map { it.asJsonObject }.associateBy { it.get("question_input_id").asLong }
    // Stored as option letters: A for red and F for 错误.
    assertEquals(listOf("A", "F"), listOf(45011L, 45021L).map { inputs[it]!!.get("answer_text").asString })
    assertEquals("10", sheets(4101).single().get("score").asString)
  }

  @Test
  fun aWrongQuestionOfAPassageIsRevisedAfterThePassage() {
    val paper = openTestPaper("Unit 4 阅读理解", "未完成")
    val answering = startAnswering(paper)
    // Starts at page 2, the first question, skipping the heading and the passage.
    answering.viewPager.currentItem = 2
    driver.settle()
    // "正确" makes the second question wrong, leaving one question to revise.
    answerAll(answering, mapOf("option" to "red,正确"))
    submit(answering)
    screens.until { answering.isFinishing }
    screens.follow()
    screens.until { paper.revisionView.isShown }

    val revising = screens.tap(paper.revisionView.startReviseTextView) as TestPaperRevisingActivity
    screens.until { revising.viewPager.childCount > 0 }
    // The wrong question is asked again after its part's heading and its passage, which it needs.
    assertEquals(3, revising.pageCount())
    revising.viewPager.currentItem = 1
    driver.settle()
    screens.until { screens.texts(page(revising)).isNotEmpty() }
    assertEquals(listOf("Tom has a red schoolbag. His books are in it. His keys are on the sofa."), screens.texts(page(revising)))
    revising.viewPager.currentItem = 2
    driver.settle()
    assertTrue(screens.texts(page(revising)).contains("2.  Tom's keys are in his schoolbag."))
    // "错误" is the right answer this time, so the revision dialog reports it correct and the item
    // is stored as revised.
    answerPage(revising, mapOf("option" to "错误"))
    revising.findViewById<View>(R.id.toolbar_menu)!!.performClick()
    screens.until { ShadowDialog.getLatestDialog() is RevisionDialog }
    assertEquals("订正答题正确", (ShadowDialog.getLatestDialog() as RevisionDialog).titileTextView.text.toString())
    assertEquals("revised", sheets(4101).single().getAsJsonArray("revision_items")[0].asJsonObject.get("state").asString)
  }
}
