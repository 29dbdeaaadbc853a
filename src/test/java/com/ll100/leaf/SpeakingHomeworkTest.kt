/*
 * Walks a student through a repeat-after-me speaking homework under Robolectric and checks what
 * the server keeps. The test registers an AAC encoder, grants the recording permissions and
 * scripts the voice the microphone hears. It then drives the preview screen, the recording screen
 * and the finish dialog through ScreenStack, with ShadowBridgePage answering the text page. It
 * compares each sentence's score prompt, the accuracy the dialog shows and the one new speakable
 * record the upload adds on the server.
 */
package com.ll100.leaf

import android.Manifest
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.student_workout.RepeatTextActivity
import com.ll100.leaf.ui.student_workout.RepeatTextTestingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import android.media.MediaFormat

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBridgePage::class])
class SpeakingHomeworkTest {
  /**
   * JUnit makes one instance per test, so each test gets its own driver and server data, and
   * stop() ends them.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)
  /** The data's own recordings (the teacher's tests'), which the upload follows. */
  private val given = driver.server.data.records("speakable_records").size

  @After
  fun stop() = driver.stop()

  private fun prompt(): String = screens.text(R.id.repeat_text_monitor_prompt)

  @Test
  fun aStudentRecordsEachSentenceOfTheRepeatHomeworkAndTheRecordIsUploaded() {
    // The phone's AAC encoder, which packs the recordings for the upload: it passes the samples on.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
    // The permissions are granted before any screen asks, so no permission prompt interrupts the
    // run.
    shadowOf(driver.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
    // The student repeats each sentence softly and in less time than it takes (1 s for 1.6 s).
    VoiceClip.play { VoiceClip(1.0, 1500, 0.0) }
    // Opens the homework tab of the home screen directly after signing in.
    screens.signIn("student", "student123", R.id.student_homework)
    screens.homeworkTitle(screens.homeworkList("未完成"), "Unit 4 Section A 跟读")
    // The cast fails the test if the tap opens any other screen.
    val preview = screens.tapText("Unit 4 Section A 跟读") as RepeatTextActivity
    // Waits until the page has had its init message and holds the homework's html.
    screens.until { screens.page(R.id.homework_repeat_text_webview).text.isNotEmpty() }
    // Tags are stripped and whitespace collapsed, so both sentences read as one line.
    assertEquals("Where is my schoolbag? It's under the table.", screens.page(R.id.homework_repeat_text_webview).text)

    val testing = screens.tap(R.id.homework_start_button) as RepeatTextTestingActivity
    screens.until { prompt() == "点击按钮开始作业" }
    screens.tap(R.id.repeat_text_monitor_control)

    val scores = ArrayList<String>()
    // Two rounds, one for each sentence of the text checked above.
    for (sentence in 1..2) {
      screens.until { prompt() == "点击话筒开始跟读录音" }
      screens.tap(R.id.repeat_text_monitor_control)
      // The recorder stops by itself after one and a half times the sentence, or when the
      // student says they are done.
      if (prompt() == "正在录音") screens.tap(R.id.repeat_text_monitor_right)
      screens.until { prompt().contains("评分") }
      scores.add(prompt())
      screens.tap(R.id.repeat_text_monitor_right)
    }
    // The scripted voice earns the same score on both sentences.
    assertEquals(listOf("读得不错, 再接再厉! (评分：84.00)", "读得不错, 再接再厉! (评分：84.00)"), scores)

    screens.until { prompt() == "上传跟读录音" }
    screens.tap(R.id.repeat_text_monitor_control)
    // Confirming this dialog starts the upload.
    assertEquals("上传后无法再次修改!", screens.dialogMessage())
    screens.confirm()
    // The finish dialog is recognised by its cancel button, since other dialogs may show before
    // it.
    screens.until { screens.dialogs().lastOrNull()?.findViewById<Button>(R.id.speakable_finished_cancel_button) != null }
    // The paper's accuracy is the score the recording got (84), shown as a percentage.
    assertEquals("正确率 84.0%", screens.dialog().findViewById<TextView>(R.id.speakable_finished_score)!!.text.toString())
    // single() requires the upload to add exactly one record beyond those the data held when the
    // test began.
    val record = driver.server.data.records("speakable_records").drop(given).single()
    assertTrue(record.get("homework_paper_id").asLong > 0)
    // Joining each entry's words with spaces gives its sentence without punctuation.
    assertEquals(listOf("Where is my schoolbag", "It's under the table"), record.getAsJsonArray("entries").map { entry ->
      entry.asJsonObject.getAsJsonArray("details").joinToString(" ") { it.asJsonObject.get("word").asString } })
    // Closing the finish dialog is what finishes the recording screen.
    screens.tap(screens.dialog().findViewById<Button>(R.id.speakable_finished_cancel_button)!!)
    screens.until { testing.isFinishing }
    // Identity check: the preview screen is the one that was below and is back on top.
    assertTrue(screens.follow() === preview)
    // The preview then shows the completed message once it has reloaded.
    screens.until { screens.texts().contains("您已完成该作业") }
  }
}
