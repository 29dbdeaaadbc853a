/*
 * Builds exams from wrong questions and answers them, either from a submitted homework or from the
 * error book, by unit, category or courseware. strengthenMenu opens the 强化 popup and picks a
 * choice. answerAndSubmit taps one option per question page, submits from the last page, and waits
 * for the result screen; groups and headings read that screen's list. Tests change the server
 * setting exam_questions_limit to split records into several exams of one question.
 */
package com.ll100.leaf

import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamResultActivity
import com.ll100.leaf.ui.student_errorbag.RecordPageActivity
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity
import com.ll100.leaf.ui.student_errorbag.StudentErrorbagActivity
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Exams of wrong questions, made from a submitted homework or from the error book,
 * answered, submitted and their result shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StudentExamTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * Picks one of the choices the "强化" menu offers (错题重做 or 巩固练习).
   */
  private fun strengthenMenu(choice: Int) {
    screens.tapText("强化")
    // The menu is a popup window, not part of the activity's views, so its choice is found through
    // Robolectric's latest popup.
    screens.tap(shadowOf(driver.app).latestPopupWindow.contentView.findViewById<View>(choice)!!)
  }

  /**
   * Answers the exam's question pages one by one, then submits on the last page.
   */
  private fun answerAndSubmit(vararg options: String) {
    val exam = driver.current as ExamPageActivity
    screens.until { exam.viewPager.adapter != null }
    // Option i is tapped on page i, so options must be given in page order.
    for ((page, option) in options.withIndex()) {
      exam.viewPager.currentItem = page
      screens.tapText(option)
    }
    // Submitting happens from the last page, which comes after the question pages.
    exam.viewPager.currentItem = exam.pageCount() - 1
    screens.follow()
    screens.tap(R.id.preview_submit_button)
    // Waits on both the screen type and the question count, so a stale result screen cannot
    // satisfy the wait.
    screens.until { driver.current is ExamResultActivity && screens.shows("题目数: ${options.size}") }
  }

  /**
   * The rows of the result's list: a heading for each category and the grid of its questions.
   */
  private fun groups() = driver.view<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).adapter!!.itemCount

  /**
   * The category headings of the result's list, in order.
   */
  private fun headings() = screens.all<android.widget.TextView>(driver.view(R.id.recycler)).filter { it.id == R.id.workathon_statistics_header }.map { it.text.toString() }

  /**
   * Opens the English error book's question selection for a redo or a strengthen (a choice of the "强化" menu).
   */
  private fun selectQuestions(choice: Int): SelectQuestionContainerActivity {
    screens.signIn("student", "student123", R.id.student_errorbag)
    screens.until { screens.shows("3 题") }
    assertTrue(screens.tapText("3 题") is StudentErrorbagActivity)
    strengthenMenu(choice)
    return driver.current as SelectQuestionContainerActivity
  }

  @Test
  fun aStudentRedoesTheWrongQuestionOfAHomeworkAndSeesTheResult() {
    screens.signIn("student", "student123", R.id.student_homework)
    // The tab label carries a trailing space, so the match includes it.
    screens.until { screens.shows("待订正 ") }
    // The tap goes to the label's parent, the tab view itself.
    screens.tap(screens.textView("待订正 ")!!.parent as View)
    screens.until { screens.shows("Unit 2 课堂小测") }
    assertTrue(screens.tapText("Unit 2 课堂小测") is TestPaperActivity)
    screens.until { screens.shows("强化") }

    strengthenMenu(R.id.popup_window_repeat)
    // Only the question answered wrong is asked again, under its category.
    screens.until { driver.current is ExamPageActivity && screens.shows("1.  — What's this? — It's ____ eraser.") }
    answerAndSubmit("an")

    assertEquals("Unit 2 课堂小测 错题重做", screens.text(R.id.activity_errorbag_redo_result_title))
    // Whitespace runs are collapsed to single spaces so that the line breaks and padding in the
    // text do not affect the comparison.
    assertEquals("您做对了 1 题, 做错了0 题", screens.text(R.id.activity_errorbag_redo_result_detail).replace("\\s+".toRegex(), " ").trim())
    // The result lists the question under the heading of its category.
    assertEquals(2, groups())
    assertEquals(View.GONE, driver.view<View>(R.id.errorbag_continue_answer_layout).visibility)
  }

  @Test
  fun anErrorBookRedoGoesOnExamAfterExamUntilNoQuestionIsLeft() {
    // A limit of 1 splits the unit's two records into two exams of one question each.
    driver.server.data.settings().addProperty("exam_questions_limit", 1)
    screens.signIn("student", "student123", R.id.student_errorbag)
    screens.until { screens.shows("3 题") }
    screens.tapText("3 题")
    screens.until { screens.shows("Unit 1 My name's Gina") }
    assertTrue(screens.tapText("Unit 1 My name's Gina") is RecordPageActivity)

    // The unit's two records make two exams of one question each.
    strengthenMenu(R.id.popup_window_repeat)
    screens.until { driver.current is ExamPageActivity && screens.shows("1.  — What's this in English? — It's ____ orange.") }
    answerAndSubmit("an")
    // The remaining count shows the second record still waiting.
    assertEquals("你还有1题没做, 是否继续答题?", screens.text(R.id.activity_errorbag_remain_text_view))
    assertEquals(2, groups())

    // The question answered right leaves the error book when the student asks.
    screens.tap(R.id.activity_errorbag_redo_result_button)
    screens.confirm()
    assertEquals("已移除", screens.text(R.id.activity_errorbag_redo_result_button))
    // The right answer's question, id 9101, is gone from the server's error records after the
    // confirm.
    assertTrue(driver.server.data.records("errorbag_records").none { it.getAsJsonObject("question").get("id").asLong == 9101L })

    screens.tap(R.id.activity_errorbag_next_result_button)
    screens.until { driver.current is ExamPageActivity && screens.shows("1.  — Is this your pencil? — Yes, ____ is.") }
    answerAndSubmit("this")
    // The second exam's answer is wrong.
    assertEquals("您做对了 0 题, 做错了1 题", screens.text(R.id.activity_errorbag_redo_result_detail).replace("\\s+".toRegex(), " ").trim())
    assertEquals(2, groups())
    // Nothing is left for a next exam.
    assertEquals(View.GONE, driver.view<View>(R.id.errorbag_continue_answer_layout).visibility)
  }

  @Test
  fun aStudentStrengthensTheErrorBookByQuestionCategoryAndSeesTheCategoryHeading() {
    val selection = selectQuestions(R.id.popup_window_strength)
    screens.tapText("题型", driver.view(R.id.errorbag_tab_layout))
    screens.until { screens.textView("词汇", selection.categoryListFragment.view!!) != null }
    screens.tapText("词汇", selection.categoryListFragment.view!!)
    // Tapping the category adds its id to the selection.
    assertEquals(listOf(31L), selection.categoryIds)

    // Another question of the bank in the category, not the ones the student got wrong: one an exam.
    driver.server.data.settings().addProperty("exam_questions_limit", 1)
    screens.tap(R.id.toolbar_menu)
    screens.until { driver.current is ExamPageActivity && screens.shows("1.  — What color is your ruler? — It's ____.") }
    answerAndSubmit("red")
    assertEquals("您做对了 1 题, 做错了0 题", screens.text(R.id.activity_errorbag_redo_result_detail).replace("\\s+".toRegex(), " ").trim())
    assertEquals(listOf("词汇"), headings())
  }

  @Test
  fun aRedoByCoursewareAsksItsWrongQuestionsAndNothingChosenIsRefused() {
    val selection = selectQuestions(R.id.popup_window_repeat)
    screens.tapText("综合", driver.view(R.id.errorbag_tab_layout))
    screens.until { screens.textView("Unit 1 单元测试", selection.coursewareListFragment.view!!) != null }
    screens.tap(R.id.toolbar_menu)
    // With nothing chosen, the toolbar action only shows a toast and the screen stays on the
    // selection.
    assertEquals("尚未选择题目", ShadowToast.getTextOfLatestToast())
    assertTrue(driver.current is SelectQuestionContainerActivity)

    screens.tapText("Unit 1 单元测试", selection.coursewareListFragment.view!!)
    screens.tap(R.id.toolbar_menu)
    // The exam of the courseware's wrong questions opens.
    screens.until { driver.current is ExamPageActivity && screens.shows("1.  — What's this in English? — It's ____ orange.") }
  }

  @Test
  fun aUnitsStrengthenTakesQuestionsOfItsOwnSubjectOnly() {
    // The Chinese ticket granted: its 字词 records are strengthened with the Chinese 字词 question, none of English's.
    driver.server.data.find("users", 1001)!!.getAsJsonArray("subscriptions")[0].asJsonObject.getAsJsonArray("ticket_codes").add("chinese")
    screens.signIn("student", "student123", R.id.student_errorbag)
    screens.tapText("语文", driver.view(R.id.student_errorbag_tab_layout))
    screens.until { screens.shows("2 题") }
    screens.tapText("2 题")
    screens.until { screens.shows("第一单元 四季美景") }
    assertTrue(screens.tapText("第一单元 四季美景") is RecordPageActivity)

    strengthenMenu(R.id.popup_window_strength)
    screens.until { driver.current is ExamPageActivity && screens.shows("1.  “晶莹”的读音是：") }
    answerAndSubmit("jīng yíng")
    assertEquals(listOf("字词"), headings())
  }
}
