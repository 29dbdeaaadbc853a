/*
 * Tests the teacher's study tab under Robolectric. signIn without a tab id lands on it. The first
 * test switches the class, opens a unit's test paper, and picks one part of it in the publish
 * dialog's number picker before reaching the class list. The second test changes the schoolbook,
 * then practises one of its test papers. It checks that the score is kept as a teacher study sheet
 * and that no student study sheet is made.
 */
package com.ll100.leaf

import android.widget.Button
import android.widget.NumberPicker
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_taught.PublishByPartitionDialog
import com.ll100.leaf.ui.teacher_taught.SwitchClazzActivity
import com.ll100.leaf.ui.teacher_taught.TestPaperActivity
import com.ll100.leaf.ui.teacher_taught.TextbookByUnitActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A teacher browses the teaching resources of the study tab: switches class, opens a
 * unit's coursewares, previews a test paper and starts publishing one part of it; changes the
 * schoolbook and practises a test paper of it.
 */
@RunWith(RobolectricTestRunner::class)
class TeacherStudyTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  @Test
  fun aTeacherSwitchesClassPreviewsATestPaperAndPublishesAPart() {
    screens.signIn("teacher", "teacher123")
    // The study tab opens first: the first class, the schoolbook it is taught from, its textbooks.
    screens.until { screens.shows("人教版同步练习") }
    assertEquals("七年级1班", screens.text(R.id.clazz_name_text))
    assertEquals("人教版 七年级上册", screens.text(R.id.schoolbook_name_text))

    assertTrue(screens.tap(R.id.switch_clazz_text) is SwitchClazzActivity)
    screens.until { screens.shows("七年级2班") }
    screens.tapText("七年级2班")
    // The header changes only after the new class has loaded, hence the polling.
    screens.until { screens.text(R.id.clazz_name_text) == "七年级2班" }

    assertTrue(screens.tapText("人教版同步练习") is TextbookByUnitActivity)
    screens.until { screens.shows("Unit 1 单元测试") }
    assertTrue(screens.tapText("Unit 1 单元测试") is TestPaperActivity)
    screens.until { screens.shows("第一部分 单项选择") }
    assertTrue(screens.shows("您尚未布置过该作业"))

    assertTrue(screens.tap(R.id.homework_redo_button) is PublishByPartitionDialog)
    screens.tap(R.id.module_text)
    screens.tap(R.id.module_text)
    // The picker dialog is the latest dialog. Its views are searched through its window.
    val content = screens.dialog().window!!.decorView
    // The first picker lists the whole paper, then each part.
    assertEquals(listOf("整张试卷", "第一部分 单项选择", "第二部分 单词拼写"), screens.all<NumberPicker>(content)[0].displayedValues.toList())
    // Value 2 is the third entry, the second part.
    screens.all<NumberPicker>(content)[0].value = 2
    // single throws unless the dialog has exactly one 确定 button.
    screens.tap(screens.all<Button>(content).single { it.text == "确定" })
    assertEquals("第二部分 单词拼写", screens.text(R.id.module_text))
    // Confirming the dialog moves on to choosing a class.
    assertTrue(screens.tap(R.id.filter_confirm) is ClazzListActivity)
  }

  @Test
  fun aTeacherChangesTheSchoolbookAndPractisesATestPaperOfIt() {
    screens.signIn("teacher", "teacher123")
    screens.until { screens.shows("人教版同步练习") }
    assertTrue(screens.tap(R.id.change_schoolbook_text) is SchoolbookV3Activity)
    screens.until { screens.shows("译林版 七年级上册") }
    // Picking a schoolbook returns to the main screen, which now shows that schoolbook's
    // textbooks.
    assertTrue(screens.tapText("译林版 七年级上册") is TeacherMainActivity)
    screens.until { screens.shows("译林版同步练习") }
    assertEquals("译林版 七年级上册", screens.text(R.id.schoolbook_name_text))
    assertFalse(screens.shows("人教版同步练习"))

    screens.tapText("译林版同步练习")
    screens.until { screens.shows("Unit 1 单元测试") }
    val paper = screens.tapText("Unit 1 单元测试") as TestPaperActivity
    screens.until { screens.shows("一、单项选择") }
    assertTrue(screens.tapText("开始练习") is TestPaperPageActivity)
    // The first answer is right, the second wrong: half the paper's score.
    screens.until { screens.shows("My") }
    screens.tapText("My")
    screens.tapText("Thank you.")
    // Pages forward until the last page, where 下一页 no longer shows.
    while (screens.shows("下一页")) screens.tapText("下一页")
    // Submitting returns to the paper screen.
    assertTrue(screens.tap(R.id.preview_submit_button) === paper)
    screens.until { screens.shows("50.0%") }
    // 5 is half the paper's points, shown as 50.0%. The server stores the score as a string.
    assertEquals("5", driver.server.data.records("teacher_study_answer_sheets").single().get("score").asString)
    // A teacher's practice is kept only among teacher study sheets.
    assertTrue(driver.server.data.records("study_answer_sheets").isEmpty())
  }
}
