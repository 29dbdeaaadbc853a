/*
 * Robolectric tests drive the teacher's homework tab through an AppDriver and a ScreenStack,
 * against a fake server whose data the tests seed or edit beforehand and whose records and request
 * log they check afterwards. Most tests sign in on the homework tab, select one of the container's
 * tabs, wait for its list to load and open a homework card from it. Grading goes through the check
 * screens and is verified both in the dialogs and in the stored answer inputs. Each test builds
 * and stops its own driver.
 */
package com.ll100.leaf

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import android.view.View
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_workout.CheckQuestionActivity
import com.ll100.leaf.ui.teacher_workout.CheckTestPaperActivity
import com.ll100.leaf.ui.teacher_workout.HomeworkListFragment
import com.ll100.leaf.ui.teacher_workout.HomeworkMainActivity
import com.ll100.leaf.ui.teacher_workout.HomeworkWorkathonFragment
import com.ll100.leaf.ui.teacher_workout.RepeatTextActivity
import com.ll100.leaf.ui.teacher_workout.ShareCoursewareActivity
import com.ll100.leaf.ui.teacher_workout.ShareWebViewContainerActivity
import com.ll100.leaf.ui.teacher_workout.TeacherHomeworkContainerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The teacher's homework tab: the homework of the class, who submitted it, grading a text-area
 * answer, and confirming the homework once nothing is left to grade.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class TeacherHomeworkTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts its own driver and
   * shares no screens with another.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * Signs in, selects the tab at index 2, waits for the shown list to hold the class, title and
   * remark, then opens the homework and waits for the sheets and footer.
   */
  private fun openHomework(): HomeworkMainActivity {
    val main = screens.signIn("teacher", "teacher123", R.id.teacher_homework) as TeacherMainActivity
    val container = main.supportFragmentManager.fragments.first { it is TeacherHomeworkContainerFragment } as TeacherHomeworkContainerFragment
    container.tabLayout.getTabAt(2)!!.select()
    // Re-run on each poll because the child fragments may not exist or be shown yet. Every child
    // fragment is cast to HomeworkListFragment, so a child of another type would throw.
    fun list() = container.childFragmentManager.fragments.map { it as HomeworkListFragment }.firstOrNull { it.recyclerView.isShown }
    screens.until { list() != null && screens.texts(list()!!.recyclerView).containsAll(listOf("七年级1班", "Unit 4 单元测试", "(备注)  书面表达不少于五句话")) }
    // Cards are nested: the first outer row holds its own recycler view, and its first child is
    // the homework card.
    val homework = screens.tap(list()!!.recyclerView.getChildAt(0).findViewById<RecyclerView>(R.id.workathon_card_list_view)!!.getChildAt(0)) as HomeworkMainActivity
    // The students' sheets and the footer's summary come in.
    screens.until { screens.shows("李明") && screens.texts().any { it.startsWith("已完成 ") } }
    return homework
  }

  /**
   * Back from the check screens (the question's screen has closed) to the homework.
   */
  private fun backTo(homework: HomeworkMainActivity) {
    // Opened through 批改, the paper's check screen is still on top once the question screen closes;
    // reached any other way, nothing is popped.
    if (driver.current is CheckTestPaperActivity) screens.back()
    assertTrue(driver.current === homework)
  }

  /**
   * Opens the text-area question among the pending ones and gives the answer shown first a score.
   */
  private fun gradeFirstAnswer(score: String) {
    // The question screen loads its answer before the score field appears, hence the wait.
    assertTrue(screens.tapTextContaining("2.  文本题") is CheckQuestionActivity)
    screens.until { screens.shown<EditText>(R.id.homework_check_item_edit_text) != null }
    screens.shown<EditText>(R.id.homework_check_item_edit_text)!!.setText(score)
    screens.tapText("完成批改")
  }

  /**
   * Searches the inputs of every stored sheet; first() throws if no input has that id.
   */
  private fun answerInput(id: Long) = driver.server.data.records("answer_sheets")
    .flatMap { it.getAsJsonArray("answer_inputs").map { input -> input.asJsonObject } }.first { it.get("id").asLong == id }

  @Test
  fun aTeacherGradesTheTextAreaAnswerAndTheSheetShowsThatScore() {
    val homework = openHomework()
    val summary = screens.texts(homework.window.decorView)
    // Two of three students finished, and both finished sheets still hold an answer to grade.
    assertTrue(summary.containsAll(listOf("李明", "33.3%", "张华", "0.0%", "陈静", "未完成", "已完成 2 / 3 人，待批改 2 人")))

    // 李明's essay is still pending, so the footer's button opens the check instead of confirming.
    assertTrue(screens.tapText("批改") is CheckTestPaperActivity)
    gradeFirstAnswer("8")
    val dialog = screens.dialog("完成批改")
    // The message counts the answers saved and refused by this grading pass.
    assertEquals("您批改成功 1, 失败 0", shadowOf(dialog).message.toString())
    screens.confirm()
    // The server keeps the score as a string.
    assertEquals("8", answerInput(35012).get("score").asString)

    backTo(homework)
    // 5 of the choice question and 8 of the essay: 13 of 15.
    screens.until { screens.texts(homework.window.decorView).contains("86.7%") }
    assertTrue(screens.tapText("李明") is TestPaperPageActivity)
    val sheetFragment = homework.supportFragmentManager.fragments.first { it is HomeworkWorkathonFragment } as HomeworkWorkathonFragment
    // The sheet held by the fragment carries the new score, not the one loaded before grading.
    assertEquals("8", sheetFragment.answerSheet!!.answerInputs.first { it.id == 35012L }.score.toString())
  }

  @Test
  fun aScoreAboveTheAnswersShareIsRefusedAndTheHomeworkIsConfirmedOnlyOnceAllIsGraded() {
    val homework = openHomework()
    screens.tapText("批改")
    // 12 is refused while 10 is accepted below, so the answer's share is at least 10 and below 12.
    gradeFirstAnswer("12")
    val retry = screens.dialog("请重新批改")
    assertEquals("您批改成功 0, 失败 1", shadowOf(retry).message.toString())
    // A refused score leaves the answer pending and sends no confirm request.
    assertEquals("pending", answerInput(35012).get("state").asString)
    assertFalse(driver.server.requestLog.any { it.endsWith("/confirm") })

    // Dismissing the retry dialog leaves the question screen open, so the same field takes a new
    // score.
    screens.confirm()
    screens.shown<EditText>(R.id.homework_check_item_edit_text)!!.setText("10")
    screens.tapText("完成批改")
    screens.dialog("完成批改")
    screens.confirm()
    assertEquals("correct", answerInput(35012).get("state").asString)

    backTo(homework)
    // 批阅 shows only once no answer is left pending.
    screens.until { screens.shows("批阅") }
    screens.tapText("批阅")
    screens.until { driver.server.requestLog.contains("POST /v3/teachers/homework_infos/3101/confirm") }
    screens.until { screens.texts(homework.window.decorView).containsAll(listOf("已完成 2 / 3 人，待批改 0 人", "已批阅")) }
    // Confirming stamps every paper of homework 3101, not just the graded one.
    assertTrue(driver.server.data.where("homework_papers", "homework_id", 3101).all { !it.get("confirmed_at").isJsonNull })

    // Back on the homework tab, the to-check list is loaded again and lets the homework go.
    fun listsAsked() = driver.server.requestLog.count { it == "GET /v3/teachers/workathon_infos_pagination" }
    // The count is taken before going back, so only a request made after returning passes the
    // wait.
    val asked = listsAsked()
    val main = screens.back() as TeacherMainActivity
    val container = main.supportFragmentManager.fragments.first { it is TeacherHomeworkContainerFragment } as TeacherHomeworkContainerFragment
    container.tabLayout.getTabAt(1)!!.select()
    val toCheck = container.childFragmentManager.fragments.map { it as HomeworkListFragment }[1]
    // Waiting for refreshing to stop makes the check read the reloaded list rather than the old
    // rows.
    screens.until { listsAsked() > asked && !toCheck.swipeRefreshLayout.isRefreshing }
    assertFalse(screens.texts(toCheck.recyclerView).contains("Unit 4 单元测试"))
  }

  @Test
  fun theShareOfAWeightedAnswerIsTheQuestionsScoreScaledByItsWeight() {
    // The essay's one answer weighs 2 of the question's 2: its share is the whole 10.
    driver.server.data.find("questions", 9302)!!.getAsJsonArray("inputs")[0].asJsonObject.addProperty("weight", "2")
    openHomework()
    screens.tapText("批改")
    assertTrue(screens.tapTextContaining("2.  文本题") is CheckQuestionActivity)
    screens.until { screens.shown<EditText>(R.id.homework_check_item_edit_text) != null }
    assertTrue(screens.shows("分值 10"))
  }

  /**
   * Taps an item of the homework screen's "更多" menu (a popup window of its own).
   */
  private fun tapMore(id: Int) {
    screens.tapText("更多")
    val app: android.app.Application = driver.app
    // The menu is a popup window, not part of the activity's views, so it is found through the
    // application's shadow.
    val popup: android.widget.PopupWindow = shadowOf(app).latestPopupWindow
    val item: View = popup.contentView.findViewById<View>(id)!!
    screens.tap(item)
  }

  @Test
  fun aTeacherRemindsTheClassAndSharesTheHomework() {
    // 张华 handed it in late.
    driver.server.data.find("homework_papers", 3402)!!.addProperty("overdue", true)
    val main = screens.signIn("teacher", "teacher123", R.id.teacher_homework) as TeacherMainActivity
    val container = main.supportFragmentManager.fragments.first { it is TeacherHomeworkContainerFragment } as TeacherHomeworkContainerFragment
    container.tabLayout.getTabAt(1)!!.select()
    val toCheck = container.childFragmentManager.fragments.map { it as HomeworkListFragment }[1]
    screens.until { screens.texts(toCheck.recyclerView).contains("Unit 4 单元测试") }
    screens.tap(toCheck.recyclerView.getChildAt(0).findViewById<RecyclerView>(R.id.workathon_card_list_view)!!.getChildAt(0))
    screens.until { screens.shows("已完成 2 / 3 人，待批改 2 人") }

    // 陈静 has not handed it in: she is the one reminded.
    tapMore(R.id.popup_window_strength)
    screens.until { ShadowToast.getTextOfLatestToast() == "提醒成功" }
    // Exactly one student id is stored as reminded.
    assertEquals(listOf(3203L), driver.server.data.find("homeworks", 3101)!!.getAsJsonArray("_reminded").map { it.asLong })

    tapMore(R.id.popup_window_share)
    assertTrue(driver.current is ShareCoursewareActivity)
    assertEquals("1", screens.text(R.id.not_submit_count))
    // On time ranks ahead of late.
    assertEquals(listOf("李明", "张华"), screens.texts(driver.view<RecyclerView>(R.id.top_three_recycle)).filter { it == "李明" || it == "张华" })
    assertTrue(screens.tap(R.id.clazz_selected_button) is ShareWebViewContainerActivity)
    // single() fails unless sharing stored exactly one showcase.
    assertEquals(3101L, driver.server.data.records("showcases").single().get("homework_id").asLong)
    // One back closes the share web view, the next the share screen.
    screens.back()
    screens.back()
  }

  @Test
  @Config(shadows = [ShadowBridgePage::class])
  fun aTeacherHearsTheRecordingAStudentHandedInForTheRepeatHomework() {
    val main = screens.signIn("teacher", "teacher123", R.id.teacher_homework) as TeacherMainActivity
    val container = main.supportFragmentManager.fragments.first { it is TeacherHomeworkContainerFragment } as TeacherHomeworkContainerFragment
    container.tabLayout.getTabAt(2)!!.select()
    screens.until { screens.shows("Unit 4 Section A 跟读") }
    assertTrue(screens.tapText("Unit 4 Section A 跟读") is HomeworkMainActivity)
    screens.until { screens.shows("李明") }
    assertTrue(screens.tapText("李明") is RepeatTextActivity)
    // A lambda, so each poll reads the prompt anew.
    val prompt = { screens.text(R.id.repeat_text_monitor_prompt) }
    screens.until { screens.textView("点击按钮播放录音") != null }
    // Opening the student's screen fetches paper 3403's submitted recordings before playback is
    // offered.
    assertTrue(driver.server.requestLog.contains("GET /v3/teachers/homework_papers/3403/speakable_records/submitted"))
    screens.tap(R.id.repeat_text_monitor_control)
    // The same control button that offered playback starts it.
    screens.until { prompt() == "正在播放录音" }
  }
}
