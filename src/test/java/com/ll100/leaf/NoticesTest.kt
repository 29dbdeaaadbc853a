/*
 * Checks how notices appear to each role and how they are marked read. The me tab lists unread
 * notices, the list screen shows read ones in grey, and opening a notice adds the reader's id to
 * the notice's _read_by array on the server. readers returns that array, and color resolves a
 * color resource against the current screen so it can be compared with a text's color.
 */
package com.ll100.leaf

import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.teacher_me.MainContainerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The notices sent to an account, from the "me" tab.
 */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  private fun readers(id: Long) = driver.server.data.find("notices", id)!!.getAsJsonArray("_read_by").map { it.asLong }

  private fun color(id: Int) = ContextCompat.getColor(driver.current, id)

  @Test
  fun aNoticeOpenedFromTheMeTabIsMarkedRead() {
    // The school's modal notice is read already, so the tab's two rows are the class's and the holiday's.
    driver.server.data.find("notices", 3001)!!.getAsJsonArray("_read_by").add(1001)
    screens.signIn("student", "student123", R.id.student_me)
    // The tab lists the unread notices only.
    assertTrue(screens.shows("周五英语听写"))
    assertTrue(screens.shows("寒假放假安排"))
    assertFalse(screens.shows("期中考试安排"))

    assertTrue(screens.tapText("周五英语听写") is NoticesDetailActivity)
    assertEquals("周五第一节课听写第三单元单词，请提前复习。", screens.text(R.id.broadcast_detail_content))
    assertEquals("王老师", screens.text(R.id.broadcast_detail_people))
    // The student's id 1001 is the only reader of 502, so opening the notice added no other
    // reader.
    assertEquals(listOf(1001L), readers(502))

    assertTrue(screens.back() is StudentMainActivity)
    // Back on the tab, the read notice is gone and the stored unread count falls to 1, which is
    // the holiday notice alone.
    assertFalse(screens.shows("周五英语听写"))
    assertTrue(screens.shows("寒假放假安排"))
    assertEquals(1, driver.app.session.accountStore.get()!!.studentExtra!!.unreadedNoticesCount)
  }

  @Test
  fun theNoticeListShowsReadNoticesInGreyAndMarksAnOpenedOneRead() {
    screens.signIn("student", "student123", R.id.student_me)
    assertTrue(screens.tap(R.id.student_container_broadcast_total) is NoticesListActivity)
    // 期中考试安排 starts grey as a read notice, while the unread 寒假放假安排 starts black.
    assertEquals(color(R.color.text_gray_date), screens.textView("期中考试安排")!!.currentTextColor)
    assertEquals(color(R.color.black), screens.textView("寒假放假安排")!!.currentTextColor)

    screens.tapText("寒假放假安排")
    assertTrue(screens.back() is NoticesListActivity)
    // Once the student is back on the list, the notice just opened shows in grey too.
    assertEquals(color(R.color.text_gray_date), screens.textView("寒假放假安排")!!.currentTextColor)
    assertEquals(listOf(1001L), readers(501))

    assertTrue(screens.back() is StudentMainActivity)
    // The me tab, which lists only unread notices, no longer shows it.
    assertFalse(screens.shows("寒假放假安排"))
  }

  @Test
  fun aTeacherReadsTheNoticesSentToThem() {
    screens.signIn("teacher", "teacher123", R.id.teacher_me)
    assertTrue(screens.shows("寒假放假安排"))
    // A class's notice goes to its students, not to its teacher.
    assertFalse(screens.shows("周五英语听写"))

    assertTrue(screens.tapText("寒假放假安排") is NoticesDetailActivity)
    assertEquals("实验中学教务处", screens.text(R.id.broadcast_detail_people))
    assertTrue(screens.back() is TeacherMainActivity)
    // The teacher's id 1002 is the only reader of notice 501 after they open it.
    assertEquals(listOf(1002L), readers(501))
    // The teacher's tab reloads its unread notices when pulled to refresh.
    (driver.current as TeacherMainActivity).supportFragmentManager.fragments.filterIsInstance<MainContainerFragment>().single().onRefresh()
    screens.follow()
    // After the refresh, the read holiday notice drops out of the teacher's tab.
    assertFalse(screens.shows("寒假放假安排"))
  }
}
