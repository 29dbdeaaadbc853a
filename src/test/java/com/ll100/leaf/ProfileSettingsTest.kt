/*
 * Walks the me tab's profile and settings screens for a signed-in student and for a teacher. Each
 * edit is checked both on screen and in the server's user records. The student getter looks up
 * user 1001 on every use, so the asserts see writes made by requests. Tests also change that
 * record directly, before or during a flow, to set up a case. inputError reads the error text of a
 * TextInputLayout, which is where these forms show refusals; it is null when the field has no
 * error.
 */
package com.ll100.leaf

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.AboutPermissionsActivity
import com.ll100.leaf.ui.common.account.BindPhoneActivity
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SelectCityActivity
import com.ll100.leaf.ui.common.account.SelectGradeActivity
import com.ll100.leaf.ui.common.account.SelectProvinceActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.ui.common.account.UnbindPhoneActivity
import com.ll100.leaf.ui.common.account.UserNameActivity
import com.ll100.leaf.ui.common.account.UserPasswordActivity
import com.ll100.leaf.ui.common.account.WechatAuthenticationActivity
import com.ll100.leaf.ui.others.PageActivity
import com.ll100.leaf.ui.student_me.MainContainerFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The profile and the settings of the "me" tab, for a student and for a teacher.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)
  /**
   * This is a getter, not a stored value, so each access finds the record afresh.
   */
  private val student get() = driver.server.data.find("users", 1001)!!

  @After
  fun stop() = driver.stop()

  private fun inputError(id: Int): String? = driver.view<TextInputLayout>(id).error?.toString()

  @Test
  fun aStudentRenamesThemselvesAndTheProfileShowsTheStoredName() {
    screens.signIn("student", "student123", R.id.student_me)
    assertTrue(screens.tap(R.id.student_container_edit) is ProfileActivity)
    // Before any rename, the profile shows the seeded name.
    assertEquals("李明", screens.text(R.id.student_item_name_tv))

    assertTrue(screens.tap(R.id.student_item_name) is UserNameActivity)
    driver.type(R.id.user_change_name_et, "小明")
    // Submitting returns to the profile, and the name is stored in the nickname field of the user
    // record.
    assertTrue(screens.tap(R.id.submit_button) is ProfileActivity)

    assertEquals("小明", student.get("nickname").asString)
    assertEquals("小明", screens.text(R.id.student_item_name_tv))
    assertTrue(screens.back() is StudentMainActivity)
    // Back on the home screen, the me tab shows the new name as well.
    assertEquals("小明", screens.text(R.id.student_container_info_name))
  }

  @Test
  fun aPasswordChangeIsRefusedWithTheServersMessageUntilTheOldPasswordIsRight() {
    screens.signIn("student", "student123", R.id.student_me)
    screens.tap(R.id.student_container_edit)
    assertTrue(screens.tap(R.id.student_item_password) is UserPasswordActivity)

    // Blank fields are refused on the screen; nothing is sent.
    driver.server.requestLog.clear()
    // The request log was cleared just before this submit, so any PATCH seen below could only come
    // from it.
    screens.tap(R.id.submit_button)
    assertEquals("不能为空", inputError(R.id.current_password_layout))
    assertEquals("不能为空", inputError(R.id.confirm_new_password_layout))
    assertTrue(driver.server.requestLog.none { it.startsWith("PATCH") })

    driver.type(R.id.user_change_password_current_et, "wrong1")
    driver.type(R.id.user_change_password_et, "newpass1")
    driver.type(R.id.user_change_password_confirmation_et, "newpass1")
    // With the current password wrong, the server refuses. The error goes on the current-password
    // field, and the new-password field has none.
    assertTrue(screens.tap(R.id.submit_button) is UserPasswordActivity)
    assertEquals("不正确", inputError(R.id.current_password_layout))
    assertNull(inputError(R.id.new_password_layout))

    driver.type(R.id.user_change_password_current_et, "student123")
    // Only the confirmation changes, so it no longer matches the new password.
    driver.type(R.id.user_change_password_confirmation_et, "newpass2")
    screens.tap(R.id.submit_button)
    assertEquals("与新密码不一致", inputError(R.id.confirm_new_password_layout))
    // A mismatched confirmation is caught before anything changes: the stored password is still
    // the old one.
    assertEquals("student123", student.get("_password").asString)

    driver.type(R.id.user_change_password_confirmation_et, "newpass1")
    assertTrue(screens.tap(R.id.submit_button) is ProfileActivity)
    // The stored password is replaced only when the current password is right and both new entries
    // agree.
    assertEquals("newpass1", student.get("_password").asString)
  }

  @Test
  fun onlyAStudentWithoutAClassSetsTheirCityAndGrade() {
    screens.signIn("student", "student123", R.id.student_me)
    screens.tap(R.id.student_container_edit)
    // The location rows are hidden while the student belongs to a class.
    assertFalse(driver.view<View>(R.id.location_layout).isShown)
    screens.back()

    // The student leaves the class; the "me" tab is pulled to refresh.
    student.remove("_clazz_id")
    // Removing the class id from the user and deleting studentship 601 leaves the student without
    // a class on the server.
    driver.server.data.delete("studentships", 601)
    (driver.current as StudentMainActivity).supportFragmentManager.fragments.filterIsInstance<MainContainerFragment>().single().onRefresh()
    // onRefresh is called on the single MainContainerFragment in place of a pull. follow runs
    // before the header is read.
    screens.follow()
    // Without a class, the header shows the student's city and grade instead of a school.
    assertEquals("杭州市  七年级", screens.text(R.id.student_container_school_name))

    screens.tap(R.id.student_container_edit)
    assertTrue(driver.view<View>(R.id.location_layout).isShown)
    assertTrue(screens.tap(R.id.student_item_city) is SelectProvinceActivity)
    assertTrue(screens.tapText("江苏省") is SelectCityActivity)
    // Picking a city after its province returns straight to the profile, which shows both names
    // joined by a slash.
    assertTrue(screens.tapText("南京市") is ProfileActivity)
    assertEquals("江苏省 / 南京市", screens.text(R.id.account_city_tv))
    assertTrue(screens.tap(R.id.student_item_grade) is SelectGradeActivity)
    assertTrue(screens.tapText("八年级") is ProfileActivity)
    assertEquals("八年级", screens.text(R.id.account_grade_tv))

    screens.back()
    // Back on the me tab, the header shows the new city and grade.
    assertEquals("南京市  八年级", screens.text(R.id.student_container_school_name))
  }

  @Test
  fun unbindingAndBindingThePhoneTakeTheCodeTextedToIt() {
    screens.signIn("student", "student123", R.id.student_me)
    screens.tap(R.id.student_container_edit)
    screens.tap(R.id.student_item_phone)
    // The bound phone is shown masked, with its middle four digits hidden.
    assertEquals("您已绑定号码: 138****0001", screens.text(R.id.user_change_phone_current_textview))
    assertTrue(screens.tap(R.id.toolbar_menu) is UnbindPhoneActivity)

    // A code is requested for the bound phone before a wrong one is typed.
    screens.tap(R.id.user_change_phone_sms_button)
    driver.type(R.id.user_change_phone_sms_edittext, "000000")
    assertTrue(screens.tap(R.id.user_change_phone_submit_button) is UnbindPhoneActivity)
    assertEquals("不正确", inputError(R.id.sms_input_layout))

    // The code the server last texted to the bound phone is the one that unbinds it.
    driver.type(R.id.user_change_phone_sms_edittext, driver.server.lastSmsAnswer("13800000001")!!)
    assertTrue(screens.tap(R.id.user_change_phone_submit_button) is ProfileActivity)
    // Unbinding removes the phone field from the user record, and the profile shows an empty
    // phone.
    assertFalse(student.has("phone"))
    assertEquals("", screens.text(R.id.student_item_phone_tv))

    // A new phone is bound the same way; one another account uses is refused with the server's message.
    assertTrue(screens.tap(R.id.student_item_phone) is BindPhoneActivity)
    // With no phone bound, the phone row now opens the bind screen.
    assertEquals("请输入手机号", screens.text(R.id.user_change_phone_current_textview))
    driver.type(R.id.user_change_phone_phone_edittext, "13800000002")
    screens.tap(R.id.user_change_phone_sms_button)
    // A phone already used by another seeded account is refused, and the server's message is shown
    // on the screen.
    assertTrue(screens.shows(" • 手机号已被使用"))
    driver.type(R.id.user_change_phone_phone_edittext, "13900000009")
    screens.tap(R.id.user_change_phone_sms_button)
    // The code for the new phone comes from a request, so the wait polls the server's SMS record.
    screens.until { driver.server.lastSmsAnswer("13900000009") != null }
    driver.type(R.id.user_change_phone_sms_edittext, driver.server.lastSmsAnswer("13900000009")!!)
    assertTrue(screens.tap(R.id.user_change_phone_submit_button) is ProfileActivity)
    assertEquals("13900000009", student.get("phone").asString)
    assertEquals("13900000009", screens.text(R.id.student_item_phone_tv))
  }

  @Test
  fun aStudentWhosePhoneIsRequiredUnbindsItAfterTypingThePhrase() {
    // The flag is set on the user record before sign-in, so the account loaded at sign-in carries
    // it.
    student.addProperty("phone_required", true)
    screens.signIn("student", "student123", R.id.student_me)
    screens.tap(R.id.student_container_edit)
    // With phone_required set, the phone row opens the bind screen, and its menu leads to
    // unbinding.
    assertTrue(screens.tap(R.id.student_item_phone) is BindPhoneActivity)
    screens.tap(R.id.toolbar_menu)
    screens.dialog().findViewById<EditText>(R.id.unbind_edit_text)!!.setText("确定无法登陆")
    // Confirming with the phrase in the dialog's edit text opens the unbind screen.
    assertTrue(screens.confirm() is UnbindPhoneActivity)
  }

  @Test
  fun aStudentSeesTheirWechatAccountsAndSettingsAndLogsOut() {
    screens.signIn("student", "student123", R.id.student_me)
    // The home screen checks the account a second after it opens, before the student logs out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    screens.tap(R.id.student_container_edit)
    // The student has one linked WeChat account in the seeded data.
    assertEquals("1 个", screens.text(R.id.account_wechat_tv))
    assertTrue(screens.tap(R.id.student_item_wechat) is WechatAuthenticationActivity)
    assertTrue(screens.shows("李明妈妈"))
    screens.back()
    screens.back()

    assertTrue(screens.tap(R.id.student_container_setting) is SettingActivity)
    // The senior mode row is hidden for students; the teacher test below shows it for teachers.
    assertFalse(driver.view<View>(R.id.senior_mode_layout).isShown)
    assertTrue(screens.tap(R.id.permission_layout) is AboutPermissionsActivity)
    screens.back()
    assertTrue(screens.tap(R.id.privacy_layout) is PageActivity)
    assertEquals("隐私政策", screens.text(R.id.toolbar_title))
    screens.back()

    screens.tap(R.id.student_item_exit)
    // Confirming the exit revokes the token on the server, returns to the login screen and clears
    // the stored account.
    assertTrue(screens.confirm() is SessionActivity)
    assertTrue(driver.server.requestLog.contains("POST /oauth/revoke"))
    assertNull(driver.app.session.accountStore.get())
  }

  @Test
  fun aTeacherReachesTheSameProfileAndSettings() {
    screens.signIn("teacher", "teacher123", R.id.teacher_me)
    assertEquals("王老师", screens.text(R.id.teacher_container_info_name))
    // The gender mark comes from the teacher's seeded gender.
    assertEquals("♀", screens.text(R.id.gender_text))

    assertTrue(screens.tap(R.id.student_container_edit) is ProfileActivity)
    // Teachers have no WeChat accounts here, and no city or grade.
    assertFalse(driver.view<View>(R.id.wechat_layout).isShown)
    assertFalse(driver.view<View>(R.id.location_layout).isShown)
    screens.tap(R.id.student_item_gender)
    // Item 1 is the second choice in the gender list, and the asserts below show it is the male
    // one.
    shadowOf(screens.dialog() as AlertDialog).clickOnItem(1)
    screens.follow()
    assertEquals("男", screens.text(R.id.student_item_gender_tv))
    // The choice is shown on the profile and also stored on user 1002 on the server.
    assertEquals("male", driver.server.data.find("users", 1002)!!.get("gender").asString)

    assertTrue(screens.back() is TeacherMainActivity)
    // The home screen's gender mark follows the change.
    assertEquals("♂", screens.text(R.id.gender_text))
    screens.tap(R.id.teacher_container_setting)
    // For a teacher, the settings show the senior mode row.
    assertTrue(driver.view<View>(R.id.senior_mode_layout).isShown)
  }
}
