package com.ll100.leaf

import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.student_taught.ListenTextActivity
import com.ll100.leaf.ui.student_taught.ReferenceActivity
import com.ll100.leaf.ui.student_taught.RepeatTextActivity
import com.ll100.leaf.ui.student_taught.RepeatTextTestingActivity
import com.ll100.leaf.ui.student_taught.SpeakableRecordListHistoryActivity
import com.ll100.leaf.ui.student_taught.SpeechTextActivity
import com.ll100.leaf.ui.student_taught.StudentStudyActivity
import com.ll100.leaf.ui.student_taught.TextbookByGroupingActivity
import com.ll100.leaf.ui.student_taught.TextbookByUnitTextActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * From the study tab a student opens the listening and reading coursewares of a textbook
 * grouped by kind, and the repeating and reading-aloud coursewares of a text of a unit; those
 * behind a ticket stay closed to a student without it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBridgePage::class])
class StudentCoursewareStudyTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() {
    ShadowAudioRecord.clearSource()
    driver.stop()
  }

  private fun prompt(): String = screens.text(R.id.repeat_text_monitor_prompt)

  /** The tab of the pager showing the name (its text view sits in the tab's view). */
  private fun tab(name: String): View = screens.textView(name)!!.parent as View

  private fun page(id: Int): ShadowBridgePage = ShadowBridgePage.of(driver.view<JsBridgeView>(id).webView)

  private fun openEnglish(login: String) {
    screens.signIn(login, "student123", R.id.student_study)
    screens.until { screens.shows("英语") }
    assertTrue(screens.tapText("英语") is StudentStudyActivity)
    screens.until { screens.shows("人教版听说训练") }
  }

  private fun openGroupedTextbook() {
    assertTrue(screens.tapText("人教版听说训练") is TextbookByGroupingActivity)
    screens.until { screens.shows("Unit 1 听力练习") }
  }

  private fun openUnitText(courseware: String) {
    if (driver.current !is TextbookByUnitTextActivity) assertTrue(screens.tapText("人教版课文同步") is TextbookByUnitTextActivity)
    screens.until { screens.shows("Section A 1a 对话") }
    // The text has two coursewares: the student picks one.
    screens.tapText("Section A 1a 对话")
    screens.pick(courseware)
  }

  @Test
  fun aStudentOpensEachKindOfCoursewareFromTheStudyTab() {
    openEnglish("student")
    // The textbook grouped for students shows under its group, apart from the others.
    assertTrue(screens.shows("听说"))
    openGroupedTextbook()
    assertTrue(listOf("听力", "阅读").all { screens.shows(it) })

    assertTrue(screens.tapText("Unit 1 听力练习") is ListenTextActivity)
    screens.until { page(R.id.homework_listen_text_bridge_view).text == "My name is Gina. Nice to meet you." }
    assertTrue(screens.shows("课本听力 - Unit 1 My name's Gina"))
    assertEquals(View.VISIBLE, driver.view<View>(R.id.audio_panel).visibility)
    screens.back()

    screens.tap(tab("阅读"))
    assertTrue(screens.tapText("Unit 1 课文阅读") is ReferenceActivity)
    screens.until { page(R.id.study_reference_webView).text == "Gina's friends Gina has two friends, Tom and Jenny." }
    assertEquals(View.GONE, driver.view<View>(R.id.study_reference_vip_warning).visibility)
    screens.back()
    screens.back()

    openUnitText("课文跟读")
    assertTrue(driver.current is RepeatTextActivity)
    assertTrue(screens.shows("课本跟读 - Unit 1 My name's Gina"))
    screens.until { page(R.id.study_repeat_text_webview).text.isNotEmpty() }
    assertEquals(View.GONE, driver.view<View>(R.id.study_speakable_text_vip_warning).visibility)
    assertTrue(driver.view<View>(R.id.homework_start_button).isEnabled)
    screens.back()

    openUnitText("课文朗读")
    assertTrue(driver.current is SpeechTextActivity)
    assertTrue(screens.shows("课本朗读 - Unit 1 My name's Gina"))
    screens.until { page(R.id.study_repeat_text_webview).text.isNotEmpty() }
    assertTrue(driver.view<View>(R.id.homework_start_button).isEnabled)
  }

  @Test
  fun theUnitTextScreenRebuiltByTheSystemStillOpensItsTexts() {
    openEnglish("student")
    assertTrue(screens.tapText("人教版课文同步") is TextbookByUnitTextActivity)
    screens.until { screens.shows("Section A 1a 对话") }
    // A rotation rebuilds the screen and its pages from their saved state.
    screens.recreate()
    openUnitText("课文跟读")
    assertTrue(driver.current is RepeatTextActivity)
  }

  @Test
  fun coursewaresBehindATicketTheStudentLacksShowTheWarningAndCannotStart() {
    openEnglish("s1003")
    openGroupedTextbook()

    // The listening courseware has no ticket: it opens for every student.
    assertTrue(screens.tapText("Unit 1 听力练习") is ListenTextActivity)
    screens.until { page(R.id.homework_listen_text_bridge_view).text.isNotEmpty() }
    screens.back()

    screens.tap(tab("阅读"))
    assertTrue(screens.tapText("Unit 1 课文阅读") is ReferenceActivity)
    screens.until { driver.view<View>(R.id.study_reference_vip_warning).visibility == View.VISIBLE }
    assertTrue(screens.shows("该功能无法使用"))
    screens.back()
    screens.back()

    for (courseware in listOf("课文跟读", "课文朗读")) {
      openUnitText(courseware)
      screens.until { driver.view<View>(R.id.study_speakable_text_vip_warning).visibility == View.VISIBLE }
      assertTrue(screens.shows("该功能无法使用"))
      assertFalse(driver.view<View>(R.id.homework_start_button).isEnabled)
      screens.back()
    }
  }

  @Test
  fun aStudentRepeatsATextUploadsTheReadingAndFindsItInTheHistory() {
    // The student repeats each sentence in full.
    VoiceClip.hear(driver) { VoiceClip(1.0, 8000, 0.0) }
    openEnglish("student")
    openUnitText("课文跟读")
    val preview = driver.current as RepeatTextActivity
    screens.until { page(R.id.study_repeat_text_webview).text == "My name is Gina. Nice to meet you." }
    assertTrue(screens.tap(R.id.homework_start_button) is RepeatTextTestingActivity)
    // Each sentence is scored; the upload, once confirmed, closes the recording screen and the
    // text's screen shows the reading.
    screens.repeatSentences(2, "读的马马虎虎, 建议重新跟读! (评分：63.00)")
    assertTrue(screens.follow() === preview)
    val record = driver.server.data.records("study_speakable_records").single()
    assertEquals(listOf("63.0", "63.0"), record.getAsJsonArray("entries").map { it.asJsonObject.get("score").asString })
    screens.until { screens.shows("您已完成该作业") && screens.shows("63.0%") }

    // The history lists the reading; picking it shows it again.
    assertTrue(screens.tapText("您已完成该作业") is SpeakableRecordListHistoryActivity)
    screens.until { screens.layout(); screens.texts().any { it.startsWith("用时：") } }
    assertEquals(listOf("正确率", "63.0%"), screens.texts().takeLast(2))
    assertTrue(screens.tap(screens.shown<View>(R.id.answer_sheet_history_content_layout)!!) === preview)
    screens.until { screens.shows("您已完成该作业") && screens.shows("63.0%") }
  }
}
