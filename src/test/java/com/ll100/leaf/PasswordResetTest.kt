/*
 * Covers the forgotten-password flow from the login screen: asking for an SMS code, checking it,
 * then setting and using a new password. Each test launches signed out and reads the codes the
 * server issued, the captcha answer and the SMS code, so the screens are driven with real values.
 * askForSms holds the opening steps that the refusal tests share.
 */
package com.ll100.leaf

import android.app.AlertDialog
import android.app.ProgressDialog
import android.widget.EditText
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.account.ForgetPasswordActivity
import com.ll100.leaf.ui.common.account.ResetPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  @Test
  fun aForgottenPasswordIsResetBySmsAfterACaptcha() {
    // Setting sms_without_captcha to 0 in the server's settings before launch makes the first SMS
    // request need a captcha.
    driver.server.data.settings().addProperty("sms_without_captcha", 0)
    driver.launch()
    assertTrue(driver.tap(R.id.session_button_forgot_password) is ForgetPasswordActivity)
    driver.type(R.id.user_forget_password_phone, "13800000001")
    driver.tap(R.id.user_forget_password_sms_button)

    // The server asks for a captcha first; its answer lets the SMS go out.
    val captcha = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    // The latest alert dialog is the captcha, and its field is filled with the answer the server
    // kept.
    captcha.findViewById<EditText>(R.id.captcha_edit_text)!!.setText(driver.server.lastCaptchaCode())
    screens.confirm()
    driver.type(R.id.user_forget_password_sms_edittext, driver.server.lastSmsAnswer("13800000001")!!)
    // A correct code moves on to the reset screen.
    assertTrue(driver.tap(R.id.user_forget_password_submit_button) is ResetPasswordActivity)

    driver.type(R.id.user_forget_password_change_password_new, "newpass1")
    driver.type(R.id.user_forget_password_change_password_repeat, "newpass1")
    driver.tap(R.id.user_forget_password_change_submit_button)
    // Saving a matching new password finishes the reset screen.
    assertTrue(driver.current.isFinishing)

    // The password has been replaced, so signing in with the new one reaches the student home
    // screen.
    assertTrue(screens.signIn("student", "newpass1") is StudentMainActivity)
  }

  @Test
  fun aPhoneNoAccountHasIsMarkedOnThePhoneField() {
    askForSms("13900000009")
    // An unknown phone is refused with an error on the phone field, not with a dialog.
    assertEquals("尚未注册", driver.view<EditText>(R.id.user_forget_password_phone).error.toString())
  }

  @Test
  fun aWrongSmsCodeIsMarkedAndTheFormCanBeSentAgain() {
    askForSms("13800000001")
    driver.type(R.id.user_forget_password_sms_edittext, "000000")
    // A wrong code keeps the forgotten-password screen current.
    assertTrue(driver.tap(R.id.user_forget_password_submit_button) is ForgetPasswordActivity)
    assertEquals("不正确", driver.view<EditText>(R.id.user_forget_password_sms_edittext).error.toString())
    // The progress dialog is gone, so the student can correct the code.
    assertFalse(ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing })
  }

  /**
   * Opens the forgotten-password screen from the login screen and asks for an SMS to the phone.
   */
  private fun askForSms(phone: String) {
    driver.launch()
    driver.tap(R.id.session_button_forgot_password)
    driver.type(R.id.user_forget_password_phone, phone)
    driver.tap(R.id.user_forget_password_sms_button)
  }
}
