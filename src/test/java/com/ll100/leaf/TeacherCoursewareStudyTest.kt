package com.ll100.leaf

import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_taught.ListenTextActivity
import com.ll100.leaf.ui.teacher_taught.ReferenceActivity
import com.ll100.leaf.ui.teacher_taught.RepeatTextActivity
import com.ll100.leaf.ui.teacher_taught.RepeatTextTestingActivity
import com.ll100.leaf.ui.teacher_taught.SpeechTextActivity
import com.ll100.leaf.ui.teacher_taught.SpeechTextTestingActivity
import com.ll100.leaf.ui.teacher_taught.TextbookByGroupingActivity
import com.ll100.leaf.ui.teacher_taught.TextbookByUnitTextActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/**
 * From the study tab a teacher previews the listening and reading coursewares of a
 * textbook grouped by kind, and starts publishing one to a class; and repeats and reads aloud the
 * text of a unit of a textbook looked up by text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBridgePage::class])
class TeacherCoursewareStudyTest {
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

  @Test
  fun aTeacherPreviewsTheCoursewaresOfAGroupedTextbookAndPublishesOne() {
    screens.signIn("teacher", "teacher123", R.id.teacher_study)
    // The textbook grouped for teachers shows under its group.
    screens.until { screens.shows("七年级听说训练") }
    assertTrue(screens.shows("听说"))
    assertTrue(screens.tapText("七年级听说训练") is TextbookByGroupingActivity)
    screens.until { screens.shows("Unit 1 听力练习") }
    assertTrue(listOf("听力", "阅读").all { screens.shows(it) })

    assertTrue(screens.tapText("Unit 1 听力练习") is ListenTextActivity)
    screens.until { page(R.id.homework_listen_text_bridge_view).text == "My name is Gina. Nice to meet you." }
    screens.back()

    screens.tap(tab("阅读"))
    assertTrue(screens.tapText("Unit 1 课文阅读") is ReferenceActivity)
    screens.until { page(R.id.study_reference_webView).text == "Gina's friends Gina has two friends, Tom and Jenny." }
    assertTrue(screens.tap(R.id.homework_redo_button) is ClazzListActivity)
  }

  @Test
  fun aTeacherRepeatsAndReadsAloudATextOfAUnitTextTextbook() {
    VoiceClip.hear(driver) { VoiceClip(1.0, 8000, 0.0) }
    screens.signIn("teacher", "teacher123", R.id.teacher_study)
    screens.until { screens.shows("七年级课文同步") }
    assertTrue(screens.tapText("七年级课文同步") is TextbookByUnitTextActivity)
    screens.until { screens.shows("Section A 1a 对话") }
    // The text has two coursewares: the teacher picks one.
    screens.tapText("Section A 1a 对话")
    screens.pick("课文跟读")
    val repeat = driver.current as RepeatTextActivity
    assertTrue(screens.shows("课本跟读 - Unit 1 My name's Gina"))
    screens.until { page(R.id.study_repeat_text_webview).text == "My name is Gina. Nice to meet you." }

    // The teacher repeats each sentence after the recording and uploads the reading.
    assertTrue(screens.tapText("开始练习") is RepeatTextTestingActivity)
    screens.repeatSentences(2, "读的马马虎虎, 建议重新跟读! (评分：63.00)")
    assertTrue(screens.follow() === repeat)
    screens.until { screens.shows("63.0%") }
    screens.back()

    screens.tapText("Section A 1a 对话")
    screens.pick("课文朗读")
    assertTrue(driver.current is SpeechTextActivity)
    screens.until { page(R.id.study_repeat_text_webview).text == "Good morning, Miss Wang." }
    val reading = screens.tapText("开始练习") as SpeechTextTestingActivity
    screens.until { prompt() == "点击按钮开始作业" }
    screens.tap(R.id.repeat_text_monitor_control)
    screens.until { prompt().contains("评分") }
    assertEquals("读的马马虎虎! (评分：63.00)", prompt())
    screens.tap(R.id.repeat_text_monitor_right)
    screens.until { prompt() == "上传跟读录音" }
    screens.tap(R.id.repeat_text_monitor_control)
    screens.confirm()
    screens.until { reading.isFinishing }
    assertTrue(screens.follow() is SpeechTextActivity)
    screens.until { screens.shows("63.0%") }

    // Each reading is kept as the teacher's, with a score for each sentence read.
    val records = driver.server.data.records("teacher_speakable_records")
    assertEquals(listOf(8813L to 2, 8814L to 1), records.map { it.get("speakable_text_id").asLong to it.getAsJsonArray("entries").size() })

    // Rotated, the unit's page shows its texts again.
    assertTrue(screens.back() is TextbookByUnitTextActivity)
    screens.recreate()
    screens.until { screens.shows("Section A 1a 对话") }
    screens.tapText("Section A 1a 对话")
    screens.pick("课文跟读")
    assertTrue(driver.current is RepeatTextActivity)
  }
}
