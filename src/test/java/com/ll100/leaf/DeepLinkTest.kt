/*
 * Checks how links of the ll100 scheme and web pages are handled. openLink starts LaunchActivity
 * with a link, as a browser would, and follows to the screen it reaches. linkTarget only collects
 * the intents that LaunchActivity started and reports the first one without data. Some steps call
 * DeepLinkRouter directly, attached to the application, and read the intent it starts. Pages come
 * from driver.server on localhost, so pageUrl builds addresses from the port the server listens
 * on.
 */
package com.ll100.leaf

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AppActivity
import com.ll100.leaf.route.DeepLinkRouter
import com.ll100.leaf.ui.common.LaunchActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.other.WebViewContainerActivity
import com.ll100.leaf.ui.others.PageActivity
import com.ll100.leaf.ui.student_taught.TextbookContainerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Deep links and web pages: a link of the app's scheme opens LaunchActivity, which hands
 * it to the DeepLinkRouter; pages come from the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * Opens a link of the app's scheme, as a browser or another app would.
   */
  private fun openLink(link: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    // Fails early unless the package manager resolves the intent to LaunchActivity, so the link
    // passes through the same intent filter as a real one.
    assertEquals(LaunchActivity::class.java.name, driver.app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    // Making LaunchActivity current lets follow move on from it to the screen it started.
    driver.current = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
    driver.follow()
  }

  /**
   * The screen a link of the app's scheme asks for, not yet opened (what it loads is another job's).
   */
  private fun linkTarget(link: String): String? {
    Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
    driver.settle()
    // Drains every intent started so far. None of them is built into an activity, so nothing is
    // opened.
    val started = generateSequence { shadowOf(driver.app).nextStartedActivity }.toList()
    // Intents that carry data are skipped. The result joins the class name with the series and
    // schoolbookId extras, for example "…TextbookContainerDialog 英语七年级上册 601", and is null when no
    // such intent was started.
    return started.firstOrNull { it.data == null }?.let { "${it.component!!.className} ${it.getStringExtra("series")} ${it.getStringExtra("schoolbookId")}" }
  }

  private fun pageUrl(slug: String) = "http://localhost:${driver.server.port}/pages/$slug"

  @Test
  fun anOpenLinkDeepLinkOpensTheWebContainerOnAPageOfTheServer() {
    screens.signIn("student", "student123")

    openLink("ll100://open_link?url=" + Uri.encode(pageUrl("agreement")))

    val container = driver.current as WebViewContainerActivity
    assertTrue(driver.visibleTexts().contains("内容详情"))
    // The page URL comes through Uri.encode in the link and the router's decoding unchanged.
    assertEquals(pageUrl("agreement"), shadowOf(container.webView.webView).lastLoadedUrl)
  }

  @Test
  fun theLoginScreensPrivacyLinkShowsThePrivacyPageOrTheServersError() {
    driver.launch()
    val page = driver.tap(R.id.privacy_text) as PageActivity
    assertTrue(driver.visibleTexts().contains("隐私政策"))
    // The privacy page's HTML is loaded into the web view as data with a base URL, not by address.
    assertEquals("<p>我们只收集提供服务所需的信息，不向第三方出售。</p>", shadowOf(page.webView).lastLoadDataWithBaseURL.data)

    driver.server.data.delete("pages", 1)
    // A fresh PageActivity is built so that it requests the page again after the deletion. The
    // server's error leaves the web view without data and raises an alert.
    val missing = Robolectric.buildActivity(PageActivity::class.java).setup().get()
    driver.settle()
    assertNull(shadowOf(missing.webView).lastLoadDataWithBaseURL)
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
  }

  @Test
  fun eachRoleHasItsOwnTextbookLinkAndUnknownLinksOpenNothing() {
    screens.signIn("student", "student123")
    val textbook = "${TextbookContainerDialog::class.java.name} 英语七年级上册 601"
    assertEquals(textbook, linkTarget("ll100://textbook/open/?series=英语七年级上册&schoolbook=601"))

    // A link the router does not know, or a role's link after log out, opens nothing.
    assertNull(linkTarget("ll100://homework/open?id=1"))
    // The home screen checks the account a second after it opens, before the log out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    (driver.current as AppActivity).logout()
    assertTrue(driver.follow() is SessionActivity)
    // The != true comparison also accepts a null target. After log out, the link may start another
    // screen or nothing, but never the textbook dialog.
    assertTrue(linkTarget("ll100://textbook/open?series=英语七年级上册&schoolbook=601")?.startsWith(TextbookContainerDialog::class.java.name) != true)

    // The teacher's link names a class too; a router started with the teacher already signed in
    // (as when a clicked push starts the app) knows it.
    screens.submitLogin("teacher", "teacher123")
    val router = DeepLinkRouter().apply { attach(driver.app) }
    router.dispatch(Uri.parse("ll100://textbook/open?series=英语七年级上册&schoolbook=601&clazz=301"))
    // The router starts the teacher's dialog directly, and its intent is read from the started
    // list without following it.
    val intent = shadowOf(driver.app).nextStartedActivity
    assertEquals(com.ll100.leaf.ui.teacher_taught.TextbookContainerDialog::class.java.name, intent.component!!.className)
    // The link's clazz parameter reaches the dialog as the clazzId extra, still a string.
    assertEquals("301", intent.getStringExtra("clazzId"))

    // user/refresh reloads the account.
    driver.server.requestLog.clear()
    router.dispatch(Uri.parse("ll100://user/refresh"))
    // The reload runs asynchronously, so settle lets it finish before the request log is checked.
    driver.settle()
    assertTrue(driver.server.requestLog.contains("GET /v3/account"))
  }

  @Test
  fun aStudentsTextbookLinkOpensTheTextbooksUnitsOrSaysNoneMatches() {
    screens.signIn("student", "student123")
    // Series 人教版同步练习 names a textbook of schoolbook 501, so the dialog goes straight on to that
    // textbook's units.
    openLink("ll100://textbook/open?series=人教版同步练习&schoolbook=501")
    assertTrue(driver.current is com.ll100.leaf.ui.student_taught.TextbookByUnitActivity)
    screens.until { screens.shows("Unit 1 My name's Gina") }
    assertTrue(screens.texts().containsAll(listOf("Unit 1", "Unit 1 单元测试")))

    // A series that names none of the schoolbook's textbooks leaves the dialog with its message.
    openLink("ll100://textbook/open?series=英语七年级上册&schoolbook=501")
    assertTrue(driver.current is TextbookContainerDialog)
    assertEquals("找不到对应教材", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun aTeachersTextbookLinkOpensTheTextbookOfItsClass() {
    screens.signIn("teacher", "teacher123")
    // With a teacher signed in and a clazz parameter, the link reaches the teacher_taught
    // TextbookByUnitActivity rather than the student one of the same name.
    openLink("ll100://textbook/open?series=人教版同步练习&schoolbook=501&clazz=301")
    assertTrue(driver.current is com.ll100.leaf.ui.teacher_taught.TextbookByUnitActivity)
    screens.until { screens.shows("Unit 1 单元测试") }
    assertTrue(screens.texts().contains("Unit 1"))
  }
}
