/*
 * Covers signing in and how the client looks after the account. The tests check each role's home,
 * rejected or empty passwords, QR login from the debug screen, and the client's reaction when the
 * server expires the access token or changes the account. The last two call leafClient directly.
 * They compare the server's request log, without the /api/v1/ calls, with the exact order
 * expected: the failing call, one recovery request, then the same call repeated.
 */
package com.ll100.leaf

import android.Manifest
import android.os.Looper
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.client.GradeSubjectsRequest
import com.ll100.leaf.request.AccountRequest
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.other.DebugActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * Reads the message of the most recent alert dialog, which is how both login refusals are
   * reported.
   */
  private fun alertMessage(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

  @Test
  fun studentLandsOnTheStudentHome() {
    assertTrue(screens.signIn("student", "student123") is StudentMainActivity)
    assertEquals("s1001", driver.app.session.accountStore.get()!!.usercode)
  }

  @Test
  fun teacherLandsOnTheTeacherHome() {
    assertTrue(screens.signIn("teacher", "teacher123") is TeacherMainActivity)
  }

  @Test
  fun rejectedLoginsStayOnTheLoginScreenWithTheirMessage() {
    driver.launch()
    assertTrue(screens.submitLogin("student", "wrong") is SessionActivity)
    assertEquals("用户名或密码无效.", alertMessage())

    // An empty password is refused on the device. The screen stays on login and no account is
    // stored.
    driver.type(R.id.session_edittext_password, "")
    driver.tap(R.id.session_button_login)
    assertTrue(driver.current is SessionActivity)
    assertEquals("密码不能为空", alertMessage())
    assertTrue(driver.app.session.accountStore.get() == null)
  }

  @Test
  fun theDebugScreensScanSignsInWithAPerishableTokenAndRefusesAnUnknownOne() {
    // The scan screen uses the camera, so the permission is granted before that screen opens.
    shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
    fun scan(token: String) {
      driver.launch()
      // Eleven taps on the logo open DebugActivity. until waits, since the screen may open only
      // after the taps are processed.
      repeat(11) { driver.view<View>(R.id.session_logo).performClick() }
      screens.until { driver.current is DebugActivity }
      assertTrue(screens.shows("版本 1.0 (1)"))
      assertTrue(screens.tapText("扫码登录") is ScanToLoginActivity)
      (driver.current as ScanToLoginActivity).handleResult(Result(token, null, null, BarcodeFormat.QR_CODE))
      screens.follow()
    }
    scan("qr-unknown")
    screens.until { screens.dialogMessage() != null }
    assertEquals("二维码无效", screens.dialogMessage())
    // After the unknown token is refused, a second scan starts again from launch and signs in with
    // qr-t1002, landing on the teacher's home.
    scan("qr-t1002")
    screens.until { driver.current is TeacherMainActivity }
  }

  @Test
  fun anExpiredAccessTokenIsRefreshedOnceAndTheRequestReplayed() {
    screens.signIn("student", "student123")
    val oldToken = driver.app.tokenHolder.getToken().accessToken
    // The server now rejects the current access token, so the next request fails first.
    driver.server.expireAccessTokens()
    driver.server.requestLog.clear()

    // blockingFirst waits on the test thread, and the refresh and replay both happen inside this
    // one call.
    val account = driver.app.leafClient.sendRequest(AccountRequest().apply { setAccountPath() }).blockingFirst()

    assertEquals("s1001", account.usercode)
    assertEquals(listOf("GET /v3/account", "POST /oauth/token", "GET /v3/account"), driver.server.requestLog.filter { !it.contains(" /api/v1/") })
    assertTrue(driver.app.tokenHolder.getToken().accessToken != oldToken)
  }

  @Test
  fun anOutdatedAccountIsReloadedOnceAndTheRequestReplayed() {
    screens.signIn("student", "student123")
    driver.server.touch(driver.server.data.find("users", 1001)!!)
    driver.server.requestLog.clear()

    // The account is reloaded on the main thread, so the test lets the main looper run.
    var subjects = 0
    // subjects stays 0 unless the replayed request delivers its result. The expected result is the
    // 2 subjects of grade07.
    driver.app.leafClient.sendRequest(GradeSubjectsRequest().apply { setPath(); withGrade("grade07") }).subscribe { subjects = it.size }
    driver.settle()

    assertEquals(2, subjects)
    assertEquals(listOf("GET /v2/students/grades/grade07/subjects", "GET /v3/account", "GET /v2/students/grades/grade07/subjects"), driver.server.requestLog.filter { !it.contains(" /api/v1/") })
    assertEquals("2", driver.app.session.accountStore.get()!!.revision)
  }

  @Test
  fun loggingOutRevokesTheTokenAndReturnsToTheLoginScreen() {
    screens.signIn("teacher", "teacher123")
    // The home screen checks the account a second after it opens; the teacher stays that long.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    (driver.current as AppActivity).logout()
    assertTrue(driver.follow() is SessionActivity)
    assertTrue(driver.app.session.accountStore.get() == null)
    // Log out also revokes the token on the server, besides clearing the stored account.
    assertTrue(driver.server.requestLog.contains("POST /oauth/revoke"))
  }
}
