/*
 * Tests two of the student's homework flows: a listening homework played to the end, and a
 * reference text that is read and handed in. Each starts from the 未完成 list and reads the
 * homework's text through ShadowBridgePage, which the Config registers as a shadow. It then opens
 * the testing screen and waits for that screen to finish so its result returns to the homework
 * screen. Afterwards the records stored on the server are checked.
 */
package com.ll100.leaf

import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.student_workout.CoursewareFinishedDialog
import com.ll100.leaf.ui.student_workout.ListenTextActivity
import com.ll100.leaf.ui.student_workout.ListenTextTestingActivity
import com.ll100.leaf.ui.student_workout.ReferenceActivity
import com.ll100.leaf.ui.student_workout.ReferenceTestingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBridgePage::class])
class ListenAndReferenceHomeworkTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  @Test
  fun aStudentPlaysTheListeningHomeworkThroughAndTheListShowsItDone() {
    val main = screens.signIn("student", "student123", R.id.student_homework)
    val unfinished = screens.homeworkList("未完成")
    val name = "Unit 4 Section A 1a 听力"
    // The title's color is checked twice: black while the homework is unfinished, and
    // student_tab_gray once the list has been refreshed.
    assertEquals(ContextCompat.getColor(main, R.color.black), screens.homeworkTitle(unfinished, name).currentTextColor)

    screens.tapText(name)
    val listen = driver.current as ListenTextActivity
    // The bridge page fills only after the screen opens, so the test waits for non-empty text
    // before reading it.
    screens.until { screens.page(R.id.homework_listen_text_bridge_view).text.isNotEmpty() }
    assertTrue(driver.visibleTexts().contains("未完成"))
    assertEquals("Where is my schoolbag? It's under the table.", screens.page(R.id.homework_listen_text_bridge_view).text)

    val testing = screens.tap(R.id.homework_start_button) as ListenTextTestingActivity
    // Played through: the panel asks to hand the work in.
    screens.tap(R.id.homework_audio_control)
    screens.until { screens.text(R.id.repeat_text_monitor_prompt) == "请点击按钮提交成绩" }
    // The same control, tapped again after the prompt, submits the result and closes the testing
    // screen.
    screens.tap(R.id.homework_audio_control)
    screens.until { testing.isFinishing }
    val record = driver.server.data.records("listen_text_records").single()
    // The recorded play time must lie between 1.8 and 2.2 seconds.
    assertEquals(2.0, record.get("played_time").asDouble, 0.2)

    // The finished screen hands its result back to the homework screen.
    assertTrue(screens.follow() === listen)
    // The finish dialog shows on the homework screen, and 完成 appears once its content has loaded.
    assertTrue(screens.dialog() is CoursewareFinishedDialog)
    screens.until { screens.texts().contains("完成") }

    assertTrue(screens.back() === main)
    screens.pullToRefresh(unfinished)
    assertEquals(ContextCompat.getColor(main, R.color.student_tab_gray), screens.homeworkTitle(unfinished, name).currentTextColor)
  }

  @Test
  fun aReferenceHomeworkShowsItsTextAndPictureAndIsHandedIn() {
    screens.signIn("student", "student123", R.id.student_homework)
    screens.homeworkTitle(screens.homeworkList("未完成"), "Unit 4 课文阅读")
    val reference = screens.tapText("Unit 4 课文阅读") as ReferenceActivity
    screens.until { screens.page(R.id.homework_reference_webview).text.isNotEmpty() }
    val page = screens.page(R.id.homework_reference_webview)
    assertEquals("Tom's room Tom's books are on the desk. His keys are in the drawer.", page.text)
    // Takes the first src attribute in the page's HTML. The request below checks that the picture
    // is actually served, not only linked.
    val picture = Regex("src=\"([^\"]+)\"").find(page.html)!!.groupValues[1]
    assertEquals("http://localhost:38100/media/images/tom-room.png", picture)
    assertEquals(200, okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(picture).build()).execute().code())

    val testing = screens.tap(R.id.homework_start_button) as ReferenceTestingActivity
    // The student reads for a while; the time spent goes with the record.
    Thread.sleep(1500)
    // settle lets the main thread process what is pending after the pause, before the hand-in.
    driver.settle()
    // The redo button asks whether to hand the work in, and confirming sends the record.
    screens.tap(R.id.homework_redo_button)
    assertEquals("是否提交作业？", screens.dialogMessage())
    screens.confirm()
    screens.until { testing.isFinishing }
    assertTrue(screens.follow() === reference)
    screens.until { screens.texts().contains("完成") }
    // Exactly one record is stored, so the hand-in was sent once.
    assertEquals(1, driver.server.data.records("reference_records").size)
  }
}
