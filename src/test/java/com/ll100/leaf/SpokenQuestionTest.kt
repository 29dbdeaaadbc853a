/*
 * Checks a spoken question inside a test paper: the student opens the paper, jumps to the speaking
 * page, and reads into a scripted clip. The test then submits and checks that the answer sheet on
 * the server carries the match rate, state and score. The tall screen qualifier is set for the
 * whole class, and the audio source is cleared after each test so that no clip leaks into the
 * next.
 */
package com.ll100.leaf

import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.testable.ConditionalEntry
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ShadowBridgePage::class])
class SpokenQuestionTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() {
    ShadowAudioRecord.clearSource()
    driver.stop()
  }

  /**
   * Nullable because the prompt view exists only on pages that have the speaking panel; on other
   * pages it yields null rather than failing.
   */
  private fun prompt(): String? = driver.current.findViewById<TextView>(R.id.repeat_text_monitor_prompt)?.text?.toString()

  @Test
  fun aStudentReadsTheSpokenQuestionOfATestPaperAndTheScoredAnswerIsSubmitted() {
    // The student reads "Where is my schoolbag? It's under the table." but the last two words
    // are lost in silence.
    VoiceClip.hear(driver) { VoiceClip(2.4, 8000, 0.8) }
    screens.signIn("student", "student123", R.id.student_homework)
    screens.until { screens.shows("Unit 4 口语测试") }
    val paper = screens.tapText("Unit 4 口语测试") as TestPaperActivity
    // Waits for both visibility and a click listener, since tapping before the listener is
    // attached would do nothing.
    screens.until { paper.startSection.isShown && paper.startSection.startButton.hasOnClickListeners() }
    val answering = screens.tap(paper.startSection.startButton) as TestPaperPageActivity
    screens.until { answering.viewPager.adapter != null }
    // The spoken question has a page of its own, with the speaking panel.
    answering.viewPager.currentItem = answering.presenter.pages.indexOfFirst { it is ConditionalEntry }
    screens.until { prompt() == "点击按钮开始播放" }

    // The question is read after its waiting time and recorded for its answer time (4 s); the
    // recording prompt passes within one settling of the app, so the test waits for the score.
    screens.tap(R.id.repeat_text_monitor_control)
    // Polls the question's input, keyed by its id, until a match rate appears, which happens only
    // after scoring.
    screens.until { answering.presenter.userInputs[25911L]?.answerMatchRate != null }
    assertEquals("0.75", answering.presenter.userInputs[25911L]!!.answerMatchRate!!.toPlainString())

    // The submit button sits on the last page; follow lets the app settle before the tap.
    answering.viewPager.currentItem = answering.pageCount() - 1
    screens.follow()
    screens.tap(R.id.preview_submit_button)
    screens.until { answering.isFinishing }
    // single() fails if the submit produced no answer sheet for that homework, or more than one.
    val sheet = driver.server.data.where("answer_sheets", "_homework_id", 2115).single()
    val input = sheet.getAsJsonArray("answer_inputs").single().asJsonObject
    assertEquals("0.75", input.get("answer_match_rate").asString)
    assertEquals("correct", input.get("state").asString)
    // A match rate of 0.75 still counts as a correct answer and earns the sheet its score of 10.
    assertEquals("10", sheet.get("score").asString)
  }
}
