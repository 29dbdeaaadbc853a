/*
 * Covers the student's error book: subject tabs, the English page counting records by question
 * category, per-unit lists, removal of one record, and the reminder shown for a subject behind a
 * missing ticket. englishRecords counts the server's error records with _subject_id 11, so a
 * removal can be checked on the server and not only on screen.
 */
package com.ll100.leaf

import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_errorbag.RecordPageActivity
import com.ll100.leaf.ui.student_errorbag.StudentErrorbagActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The student's error book.
 */
@RunWith(RobolectricTestRunner::class)
class StudentErrorbagTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver, frames = true)

  @After
  fun stop() = driver.stop()

  /**
   * Counts the server's records filtered by _subject_id 11, the ones this test counts as English;
   * it starts at 3.
   */
  private fun englishRecords() = driver.server.data.where("errorbag_records", "_subject_id", 11).size

  @Test
  fun aStudentOpensTheErrorBookOpensAUnitsRecordsAndRemovesOne() {
    screens.signIn("student", "student123", R.id.student_errorbag)
    // One tab per subject; the English page counts its records by question category.
    assertTrue(screens.textView("英语", driver.view(R.id.student_errorbag_tab_layout)) != null)
    assertTrue(screens.textView("语文", driver.view(R.id.student_errorbag_tab_layout)) != null)
    assertTrue(screens.texts().containsAll(listOf("2026-2027学年上学期", "词汇", "语法", "3 题")))

    assertTrue(screens.tapText("3 题") is StudentErrorbagActivity)
    // Units of the textbook with their record counts: 2 in the first unit and 1 in the second,
    // making the 3 of the summary.
    assertTrue(screens.texts().containsAll(listOf("人教版 七年级上册", "Unit 1", "Unit 1 My name's Gina", "2题", "Unit 2 This is my sister", "1题")))

    assertTrue(screens.tapText("Unit 1 My name's Gina") is RecordPageActivity)
    assertEquals("2", driver.view<android.widget.TextView>(R.id.error_detail_count).text.toString())
    assertTrue(screens.texts().contains("— What's this in English? — It's ____ orange."))

    // Removal asks for confirmation first; confirming swaps the button for the removed text.
    screens.tap(R.id.record_detail_remove_button)
    assertEquals("确定要将错题移出错题袋", screens.dialogMessage())
    screens.confirm()
    assertEquals(View.GONE, driver.view<View>(R.id.record_detail_remove_button).visibility)
    assertEquals(View.VISIBLE, driver.view<View>(R.id.record_detail_remove_text).visibility)
    // One record fewer on the server: 3 down to 2.
    assertEquals(2, englishRecords())

    screens.back()
    assertTrue(screens.back() is StudentMainActivity)
    // Back on the main screen, the summary now reads 2 题.
    assertTrue(screens.texts().contains("2 题"))
  }

  @Test
  fun aSubjectBehindATicketTheStudentLacksShowsTheReminderInsteadOfItsRecords() {
    screens.signIn("student", "student123", R.id.student_errorbag)
    screens.tapText("语文", driver.view(R.id.student_errorbag_tab_layout))

    assertTrue(screens.tapText("2 题") is StudentErrorbagActivity)
    // The warning appears on the subject's list, yet the units are still listed.
    assertEquals(View.VISIBLE, driver.view<View>(R.id.errorbag_vip_warning).visibility)
    assertTrue(screens.texts().containsAll(listOf("该功能无法使用", "部编版 七年级上册", "第一单元 四季美景", "2题")))

    assertTrue(screens.tapText("第一单元 四季美景") is StudentErrorbagActivity)
    // Tapping a unit shows a dialog naming the student's account instead of opening its records.
    assertTrue(screens.dialogMessage()!!.contains("学生账号: s1001"))
    // The records endpoint is never called, so nothing behind the ticket is fetched.
    assertTrue(driver.server.requestLog.none { it == "GET /v3/students/errorbag/records" })
  }
}
