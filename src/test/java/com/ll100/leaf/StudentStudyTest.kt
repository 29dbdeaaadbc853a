/*
 * Walks a student through the study tab in Robolectric: a subject opens the study screen, and the
 * schoolbook picker switches the edition and its workbook. A unit's test paper is then answered
 * and shows up in the answer sheet list. Two shorter tests check a courseware locked behind a
 * ticket the student lacks, and check that picking the schoolbook already in use sends no textbook
 * request. Each test signs in afresh with its own driver and reads the views, the texts and the
 * server's request log.
 */
package com.ll100.leaf

import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_taught.AnswerSheetListActivity
import com.ll100.leaf.ui.student_taught.StudentStudyActivity
import com.ll100.leaf.ui.student_taught.TestPaperActivity
import com.ll100.leaf.ui.student_taught.TextbookByUnitActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A student studies a textbook from the study tab.
 */
@RunWith(RobolectricTestRunner::class)
class StudentStudyTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver, frames = true)

  @After
  fun stop() = driver.stop()

  @Test
  fun aStudentPicksASchoolbookOpensAUnitDoesItsTestPaperAndSeesItInTheAnswerSheetList() {
    screens.signIn("student", "student123")
    assertTrue(screens.texts().containsAll(listOf("英语", "语文")))

    // The result of each tap is checked for the screen it led to.
    assertTrue(screens.tapText("英语") is StudentStudyActivity)
    assertTrue(screens.texts().containsAll(listOf("人教版 七年级上册", "人教版同步练习")))

    assertTrue(screens.tap(R.id.change_schoolbook_text) is SchoolbookV3Activity)
    // The school's editions of the grade and semester, and the others by edition.
    assertTrue(screens.texts().containsAll(listOf("七年级", "上学期", "人教版 七年级上册", "译林版 七年级上册", "外研版")))

    assertTrue(screens.tapText("译林版 七年级上册") is StudentStudyActivity)
    assertTrue(screens.texts().containsAll(listOf("译林版 七年级上册", "译林版同步练习")))
    // The old edition's workbook is gone, so the list was replaced rather than added to.
    assertFalse(screens.texts().contains("人教版同步练习"))

    assertTrue(screens.tapText("译林版同步练习") is TextbookByUnitActivity)
    // 总课件数: 2 counts the unit's two coursewares, 单元测试 and 拓展提升.
    assertTrue(screens.texts().containsAll(listOf("Unit 1", "Unit 1 This is me", "Unit 1 单元测试", "Unit 1 拓展提升", "总课件数: 2")))

    assertTrue(screens.tapText("Unit 1 单元测试") is TestPaperActivity)
    // The warning is hidden for a courseware the student may open; the locked one in the next test
    // shows it.
    assertEquals(View.GONE, driver.view<View>(R.id.study_test_paper_vip_warning).visibility)

    assertTrue(screens.tapText("开始答题") is TestPaperPageActivity)
    // Opening the answering screen starts an answer sheet for paper 801 on the server.
    assertTrue(driver.server.requestLog.contains("POST /v3/students/test_papers/801/answer_sheets/start"))
    assertTrue(screens.texts().containsAll(listOf("1.  — What's your name? — ____ name is Gina.", "My", "Nice to meet you, too.")))

    screens.tapText("My")
    screens.tapText("Nice to meet you, too.")
    // The loop pages forward until no next button is left, which means the submit page is showing.
    while (screens.shows("下一页")) screens.tapText("下一页")
    assertTrue(screens.texts().contains("提交"))
    assertTrue(screens.tap(R.id.preview_submit_button) is TestPaperActivity)
    // Both answers are right, hence 100.0%.
    assertTrue(screens.texts().containsAll(listOf("100.0%", "正确率", "您已完成该作业")))

    assertTrue(screens.tapText("您已完成该作业") is AnswerSheetListActivity)
    assertTrue(screens.texts().containsAll(listOf("Unit 1 单元测试", "正确率", "100.0%")))
  }

  @Test
  fun aCoursewareBehindATicketTheStudentLacksShowsTheWarningAndCannotStart() {
    screens.signIn("student", "student123")
    screens.tapText("英语")
    screens.tap(R.id.change_schoolbook_text)
    screens.tapText("译林版 七年级上册")
    screens.tapText("译林版同步练习")

    assertTrue(screens.tapText("Unit 1 拓展提升") is TestPaperActivity)
    // Without the ticket, the warning shows and the start button is disabled, so nothing can be
    // started.
    assertEquals(View.VISIBLE, driver.view<View>(R.id.study_test_paper_vip_warning).visibility)
    assertTrue(screens.texts().contains("该功能无法使用"))
    assertFalse(driver.view<View>(R.id.homework_start_button).isEnabled)

    screens.tapText("了解原因 >")
    // The reason dialog names the student's account.
    assertTrue(screens.dialogMessage()!!.contains("学生账号: s1001"))
    // No start request went out at any point.
    assertFalse(driver.server.requestLog.any { it.endsWith("/answer_sheets/start") })
  }

  @Test
  fun pickingTheSchoolbookInUseChangesNothing() {
    screens.signIn("student", "student123")
    screens.tapText("英语")
    screens.tap(R.id.change_schoolbook_text)
    // The log is cleared so the check below sees only the requests the pick itself causes.
    driver.server.requestLog.clear()

    assertTrue(screens.tapText("人教版 七年级上册") is StudentStudyActivity)
    assertTrue(screens.texts().containsAll(listOf("人教版 七年级上册", "人教版同步练习")))
    // When the same edition is picked, the textbooks are not fetched again.
    assertFalse(driver.server.requestLog.contains("GET /v3/students/textbooks"))
  }
}
