/*
 * Signs in as the teacher and walks the class screens from the me tab. It covers adding, renaming
 * and removing students, resetting a password, the membership mark on the roster, and creating and
 * editing notices. Each test checks the screens first and then the records in driver.server.data.
 * The tests of refused input clear the request log before submitting and expect it still empty
 * afterwards, which shows the input was stopped before any request went out.
 */
package com.ll100.leaf

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.school.TeacherListActivity
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.AddStudentActivity
import com.ll100.leaf.ui.teacher_clazz.AddStudentSuccessActivity
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.EditNoticeActivity
import com.ll100.leaf.ui.teacher_clazz.NoticesListActivity
import com.ll100.leaf.ui.teacher_clazz.StudentDetailActivity
import com.ll100.leaf.ui.teacher_clazz.UpdateStudentNameActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * A teacher manages a class from the "me" tab: its students and its notices.
 */
@RunWith(RobolectricTestRunner::class)
class ClassManagementTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * Opens the roster of 实验中学 七年级1班 and returns it. Every student test starts from this screen.
   */
  private fun openStudents(): StudentListActivity {
    screens.signIn("teacher", "teacher123", R.id.teacher_me)
    screens.tapText("实验中学 七年级1班")
    return screens.tap(R.id.teacher_clazz_detail_clazz_item_students) as StudentListActivity
  }

  /**
   * Climbs from the name's text view up to the generic_user_list_item_title view and returns that
   * view's parent, the row that also holds the vip icon. It throws if the name is not shown.
   */
  private fun rowOf(name: String): View {
    var view: View = screens.textView(name)!!
    while (view.id != R.id.generic_user_list_item_title) view = view.parent as View
    return view.parent as View
  }

  @Test
  fun aTeacherAddsAStudentRenamesThemAndSendsTheClassANotice() {
    openStudents()
    assertTrue(screens.tap(R.id.toolbar_menu) is AddStudentActivity)
    driver.type(R.id.user_change_name_et, "赵敏")
    assertTrue(screens.tap(R.id.submit_button) is AddStudentSuccessActivity)
    // single fails unless exactly one user has this name, so both a duplicate add and a missing
    // record break the test. The record supplies the authcode that the success screen must show.
    val added = driver.server.data.records("users").single { it.get("name").asString == "赵敏" }
    assertEquals("赵敏", screens.text(R.id.add_student_success_name))
    assertEquals(added.get("_authcode").asString, screens.text(R.id.add_student_success_authcode))
    assertTrue(screens.back() is StudentListActivity)
    assertTrue(screens.shows("李明"))
    assertTrue(screens.shows("赵敏"))

    assertTrue(screens.tapText("赵敏") is StudentDetailActivity)
    assertTrue(screens.tap(R.id.student_item_avatar) is UpdateStudentNameActivity)
    driver.type(R.id.user_change_name_et, "赵小敏")
    assertTrue(screens.tap(R.id.submit_button) is StudentDetailActivity)
    assertEquals("赵小敏", screens.text(R.id.student_detail_name))
    assertTrue(screens.back() is StudentListActivity)
    assertTrue(screens.shows("赵小敏"))
    // The record was fetched before the rename and is read again here, so the stored name is
    // checked along with the screen.
    assertEquals("赵小敏", added.get("name").asString)

    assertTrue(screens.back() is ClazzActivity)
    assertTrue(screens.tap(R.id.teacher_clazz_detail_clazz_item_teachers) is TeacherListActivity)
    assertTrue(screens.shows("王老师"))
    screens.back()
    assertTrue(screens.tap(R.id.clazz_detail_create_notice_layout) is CreateNoticeActivity)
    driver.type(R.id.create_notice_title_edit_text, "家长会通知")
    driver.type(R.id.create_notice_content_edit_text, "本周六上午九点召开家长会。")
    assertTrue(screens.tap(R.id.create_notice_content_create_floating) is ClazzActivity)
    assertTrue(screens.shows("家长会通知"))
    assertTrue(screens.tap(R.id.clazz_detail_notices_total) is NoticesListActivity)
    assertTrue(screens.shows("家长会通知"))
    assertTrue(screens.shows("期中考试安排"))
    // The class's students, the new one too, get the notice.
    val notice = driver.server.data.records("notices").single { it.get("title").asString == "家长会通知" }
    // containsAll allows other recipients as well. It requires only the existing student 1001 and
    // the student just added.
    assertTrue(notice.getAsJsonArray("_recipient_ids").map { it.asLong }.containsAll(listOf(1001L, added.get("id").asLong)))
  }

  @Test
  fun addingAStudentWithAnEmptyNameIsRefusedBeforeAnythingIsSent() {
    openStudents()
    screens.tap(R.id.toolbar_menu)
    // The log is cleared after the add screen has opened, so it can only collect requests that the
    // submit itself sends.
    driver.server.requestLog.clear()
    val students = driver.server.data.records("users").count { it.get("type").asString == "Student" }
    // The name is only spaces, so the refusal covers whitespace-only input, not just an empty
    // field.
    driver.type(R.id.user_change_name_et, "  ")
    assertTrue(screens.tap(R.id.submit_button) is AddStudentActivity)
    assertTrue(screens.shows(" • 不能为空"))
    assertTrue(driver.server.requestLog.isEmpty())
    assertEquals(students, driver.server.data.records("users").count { it.get("type").asString == "Student" })
  }

  @Test
  fun theRosterMarksTheStudentsWithAMembershipOfTheClassSubject() {
    openStudents()
    // Looks the row up again at each call, so the same lambda still works after the roster is
    // reopened.
    val vip = { name: String -> rowOf(name).findViewById<ImageView>(R.id.generic_user_list_vip_icon)!!.visibility }
    assertEquals(View.VISIBLE, vip("李明"))

    // Replaces the first ticket code of the student's first subscription with chinese on the
    // server only. The app sees the change after the roster is loaded again.
    driver.server.data.find("users", 1001)!!.getAsJsonArray("subscriptions")[0].asJsonObject.getAsJsonArray("ticket_codes").apply {
      remove(0)
      add("chinese")
    }
    // Going back and tapping the students item again reopens the roster, which then reflects the
    // changed subscription.
    screens.back()
    screens.tap(R.id.teacher_clazz_detail_clazz_item_students)
    assertEquals(View.GONE, vip("李明"))
  }

  @Test
  fun aTeacherResetsAStudentsPasswordAndRemovesThemFromTheClass() {
    openStudents()
    assertTrue(screens.tapText("李明") is StudentDetailActivity)
    // Tapping the name asks whether to reset the password. After confirming, the latest dialog
    // shows the usercode and the new password.
    screens.tap(R.id.student_item_name)
    screens.confirm()
    val shown = ShadowDialog.getLatestDialog()
    assertEquals("s1001", shown.findViewById<TextView>(R.id.reset_password_name)!!.text.toString())
    val password = shown.findViewById<TextView>(R.id.reset_password_pwd)!!.text.toString()
    // The server's stored _password is the reference, so the dialog must show exactly the password
    // that the server set.
    assertEquals(driver.server.data.find("users", 1001)!!.get("_password").asString, password)
    shown.cancel()

    // On the detail screen the toolbar menu asks to remove the student. Confirming returns to the
    // roster.
    screens.tap(R.id.toolbar_menu)
    assertTrue(screens.confirm() is StudentListActivity)
    assertFalse(screens.shows("李明"))
    // The studentship record 601 is expected to be deleted on the server, not just hidden from the
    // list.
    assertNull(driver.server.data.find("studentships", 601))
  }

  @Test
  fun anEditedNoticeReplacesTheOldOneAndABlankTitleIsRefused() {
    screens.signIn("teacher", "teacher123", R.id.teacher_me)
    screens.tapText("实验中学 七年级1班")
    screens.tap(R.id.clazz_detail_notices_total)
    assertTrue(screens.tapText("周五英语听写") is NoticesDetailActivity)
    assertTrue(screens.tap(R.id.toolbar_menu) is EditNoticeActivity)

    // The log is cleared on the edit screen so that the blank title can be shown to send nothing.
    driver.server.requestLog.clear()
    driver.type(R.id.create_notice_title_edit_text, "")
    screens.tap(R.id.create_notice_content_create_floating)
    // On this screen the refusal appears as the TextInputLayout's error rather than as text shown
    // in the screen.
    assertEquals("不能为空字符", driver.view<TextInputLayout>(R.id.create_notice_title_layout).error.toString())
    assertTrue(driver.server.requestLog.isEmpty())

    driver.type(R.id.create_notice_title_edit_text, "周五英语听写改到周四")
    assertTrue(screens.tap(R.id.create_notice_content_create_floating) is NoticesListActivity)
    assertTrue(screens.shows("周五英语听写改到周四"))
    assertFalse(screens.shows("周五英语听写"))
    // Notice 502 keeps its id, so the edit changes the existing record instead of adding a new
    // notice.
    assertEquals("周五英语听写改到周四", driver.server.data.find("notices", 502)!!.get("title").asString)
  }
}
