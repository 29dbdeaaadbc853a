package com.ll100.leaf

import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_workout.ListenTextActivity
import com.ll100.leaf.ui.student_workout.ReferenceActivity
import com.ll100.leaf.ui.student_workout.RepeatTextActivity
import com.ll100.leaf.ui.student_workout.SpeechTextActivity
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StudentHomeworkTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  @Test
  fun theHomeworkListShowsTheClassHomeworksByStateAndSubject() {
    // The class's sets of the listening, speaking, grading and reading-passage tests stay out of this list.
    val data = driver.server.data
    data.records("workathoners").filter { it.get("workathon_id").asLong in listOf(2011L, 3001L, 3002L, 4001L) }.forEach { data.delete("workathoners", it.get("id").asLong) }
    screens.signIn("student", "student123", R.id.student_homework)

    val all = screens.homeworkList("全部")
    assertEquals(listOf("Unit 3 单元测试", "Unit 3 Section A 1b", "《春》课文阅读", "《春》朗读", "Unit 2 课堂小测", "Unit 2 Section A 跟读",
      "Unit 1 Section B 听力", "Unit 1 课文阅读"), screens.homeworkNames(all))
    // Sets with a homework not done yet; a set is shown whole.
    assertEquals(listOf("Unit 3 单元测试", "Unit 3 Section A 1b", "《春》课文阅读", "《春》朗读"), screens.homeworkNames(screens.homeworkList("未完成")))
    // Only the finished homework whose wrong answers are not revised.
    assertEquals(listOf("Unit 2 课堂小测"), screens.homeworkNames(screens.homeworkList("待订正")))

    // The subject filter lists the grade's subjects; picking one narrows the list to it.
    val list = screens.homeworkList("全部")
    screens.tap(R.id.subject_filter)
    val menu = ShadowPopupMenu.getLatestPopupMenu().menu
    assertEquals(listOf("全部", "英语", "语文"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    menu.performIdentifierAction(2, 0)
    screens.follow()
    assertEquals(listOf("《春》课文阅读", "《春》朗读"), screens.homeworkNames(list))
    assertTrue(driver.server.requestLog.any { it.startsWith("GET /v3/students/workathoner_infos_pagination") })
    menu.performIdentifierAction(0, 0)
    screens.follow()
    assertEquals(8, screens.homeworkNames(list).size)

    // Each homework opens the screen of its courseware type, with what the screen reads.
    val opened = listOf("Unit 3 单元测试", "Unit 3 Section A 1b", "《春》课文阅读", "Unit 2 Section A 跟读", "《春》朗读").map { screens.tapHomework(list, it) }
    assertEquals(listOf(TestPaperActivity::class.java, ListenTextActivity::class.java, ReferenceActivity::class.java, RepeatTextActivity::class.java,
      SpeechTextActivity::class.java).map { it.name }, opened.map { it.component!!.className })
    assertTrue(opened.all { it.hasExtra("homework3") && it.hasExtra("workathon3") })
  }

  @Test
  fun anUnreadNoticeIsShownOnceAndMarkedReadWhenClosed() {
    screens.signIn("student", "student123")
    screens.until { ShadowDialog.getShownDialogs().any { it is NoticeDialog && it.contentTextView.text.isNotEmpty() } }
    val dialog = ShadowDialog.getShownDialogs().filterIsInstance<NoticeDialog>().single()
    assertEquals("期中考试通知", dialog.titleTextView.text.toString())
    assertEquals("期中考试将于4月20日至21日举行, 请同学们合理安排复习时间。", dialog.contentTextView.text.toString())
    // The time shown is the notice's publication, not its expiry.
    assertTrue(dialog.publishTimeTextView.text.startsWith("2026-03-08"))

    screens.tap(dialog.dismissButton)
    assertFalse(dialog.isShowing)
    assertTrue(driver.server.requestLog.contains("PUT /v3/account/notices/3001/mark_as_read"))

    // The home screen opened again shows no notice: the only one is read now.
    val asked = driver.server.requestLog.count { it == "GET /v3/account/notice_head_infos" }
    driver.current = Robolectric.buildActivity(StudentMainActivity::class.java).setup().get()
    screens.until { driver.server.requestLog.count { it == "GET /v3/account/notice_head_infos" } > asked }
    screens.follow()
    assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<NoticeDialog>().size)
  }
}
