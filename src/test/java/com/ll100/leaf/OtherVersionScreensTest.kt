/*
 * Drives screens that these tests reach by building their activities directly instead of
 * navigating to them: About, the cart's knowledge and unit filters with their module/unit dialog,
 * registration, the membership screens and the error-bag courseware filter. Each test signs in or
 * launches through the shared AppDriver. It then sets driver.current to the built activity so that
 * the ScreenStack helpers act on it, taps and types, and checks both the views and the records on
 * driver.server. A finishing activity has no caller to receive its result, so that result is read
 * through the activity's Robolectric shadow. Two ScreenStack instances share the one driver:
 * screens for plain views, and framed, built with frames on, for the courseware filter's list
 * pages.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.account.AboutActivity
import com.ll100.leaf.ui.common.account.RegistrationActivity
import com.ll100.leaf.ui.common.account.StudentMemberExpiredActivity
import com.ll100.leaf.ui.student_me.MemberChargeTabActivity
import com.ll100.leaf.ui.student_me.SchoolMemberChargeActivity
import com.ll100.leaf.ui.teacher_cart.CartFilterByKnowledgeActivity
import com.ll100.leaf.ui.teacher_cart.CartFilterByUnitActivity
import com.ll100.leaf.ui.teacher_cart.CartResultCodes
import com.ll100.leaf.ui.teacher_errorbag.FilterCoursewareActivity
import com.ll100.leaf.ui.teacher_workout.PublishFilterDialog
import com.ll100.leaf.utils.GsonHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Screens of the other version that nothing in the app opens (About, the cart's filters
 * and the module/unit dialog), opened directly with the extras their code reads.
 */
@RunWith(RobolectricTestRunner::class)
class OtherVersionScreensTest {
  private val driver = AppDriver().start()
  /**
   * These helpers act on whatever driver.current holds, so every assignment to driver.current
   * below changes the screen they use.
   */
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  @Test
  fun theOrphanScreensShowTheirDataAndTheFilterDialogAnswersTheUnitFilter() {
    // Signing in as the teacher, and landing on the teacher's me tab, gives the directly built
    // screens below a signed-in account.
    screens.signIn("teacher", "teacher123", R.id.teacher_me)

    // About fills the layout's template with the package's version.
    driver.current = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    assertEquals("关于Leaf", screens.text(R.id.toolbar_title))
    // The version name 1.0 and the version code 1 fill the template's two slots: the name first,
    // then the code in parentheses.
    assertEquals("版本 1.0 (1)", screens.text(R.id.user_about_version))

    // The knowledge filter shows the schoolbook and, with no knowledge point chosen, the prompt.
    val book = GsonHelper.fromJson(driver.server.data.public(driver.server.data.find("schoolbooks", 501)!!).toString(), Schoolbook::class.java)
    // The schoolbook is parsed with Gson from the public JSON of server record 501, so the screen
    // gets the fields the API would send. The empty ArrayList still goes in as a Serializable
    // extra, but it leaves no knowledge point chosen.
    val byKnowledge = Intent(driver.app, CartFilterByKnowledgeActivity::class.java).putExtra("schoolbook", book).putExtra("knowledges", ArrayList<KnowledgePoint>())
    driver.current = Robolectric.buildActivity(CartFilterByKnowledgeActivity::class.java, byKnowledge).setup().get()
    assertEquals("按知识点", screens.text(R.id.toolbar_title))
    assertEquals("人教版 七年级上册", screens.text(R.id.filter_schoolbook_tv))
    assertEquals("请选择", screens.text(R.id.filter_knowledge_tv))

    // The unit filter loads the schoolbook's modules; its rows open the module/unit dialog.
    val intent = Intent(driver.app, CartFilterByUnitActivity::class.java).putExtra("schoolbook", book)
    // The activity is kept in a val before it becomes current, because later asserts need this
    // exact instance after the dialog has taken over driver.current.
    val filter = Robolectric.buildActivity(CartFilterByUnitActivity::class.java, intent).setup().get()
    driver.current = filter
    // The modules come from a request made after setup, so the rows are used only once unitModules
    // is non-empty.
    screens.until { filter.unitModules.isNotEmpty() }
    assertEquals("人教版 七年级上册", screens.text(R.id.filter_schoolbook_tv))
    // tap returns the screen that becomes current. Here that is the module/unit dialog, which the
    // following taps act on.
    assertTrue(screens.tap(R.id.unit_layout) is PublishFilterDialog)

    // Picking the second module sets its first unit; confirming hands both back to the filter.
    screens.tap(R.id.module_text)
    // The wheel picker is the dialog now showing, taken from the screen helpers because it has no
    // view id to look up.
    val picker = screens.dialog()
    // The first NumberPicker found in the picker's view tree is the module wheel. Setting its
    // value to 1 picks the second module, and its first unit follows, as the asserts below show.
    wheelsOf(picker.window!!.decorView)[0].value = 1
    // The confirm button is found by its label inside the picker's decor view.
    screens.tap(buttonOf(picker.window!!.decorView, "确定"))
    assertEquals("Unit 2", screens.text(R.id.module_text))
    assertEquals("Unit 2 This is my sister", screens.text(R.id.unit_text))
    // Confirming the dialog makes the filter current again. The check uses ===, so it would fail
    // if a new filter instance were current.
    assertTrue(screens.tap(R.id.filter_confirm) === filter)
    assertEquals("Unit 2", screens.text(R.id.filter_knowledge_tv))
    assertEquals("Unit 2 This is my sister", screens.text(R.id.filter_unit_tv))

    // The filter's confirm returns the chosen unit under the cart's result code.
    screens.tap(R.id.toolbar_menu)
    // The toolbar menu is the filter's confirm: it finishes the activity. The unit it returns has
    // id 712 in the seeded data, the unit the second module's first entry picked.
    assertTrue(filter.isFinishing)
    assertEquals(CartResultCodes.resultCode, shadowOf(filter).resultCode)
    assertEquals(712L, (shadowOf(filter).resultIntent.getSerializableExtra("unit") as Unit2).id)
  }

  @Test
  fun theFilterDialogAsksForAModuleAndUnitWhenConfirmedWithNoneChosen() {
    // The setup matches the first test, without the About and knowledge screens.
    screens.signIn("teacher", "teacher123", R.id.teacher_me)
    val book = GsonHelper.fromJson(driver.server.data.public(driver.server.data.find("schoolbooks", 501)!!).toString(), Schoolbook::class.java)
    val intent = Intent(driver.app, CartFilterByUnitActivity::class.java).putExtra("schoolbook", book)
    val filter = Robolectric.buildActivity(CartFilterByUnitActivity::class.java, intent).setup().get()
    driver.current = filter
    screens.until { filter.unitModules.isNotEmpty() }
    // The dialog is kept so the check below can prove its confirm leaves it current and open.
    val dialog = screens.tap(R.id.unit_layout) as PublishFilterDialog

    // Nothing is chosen yet: confirming asks for a module and unit and hands nothing back.
    assertTrue(screens.tap(R.id.filter_confirm) === dialog)
    // Neither wheel has been touched, so nothing is chosen. Confirming shows this toast instead of
    // returning to the filter.
    assertEquals("请先选择模块和单元", ShadowToast.getTextOfLatestToast())
    assertFalse(dialog.isFinishing)
  }

  @Test
  fun registrationSendsTheCodeAndMakesAnAccountThatSignsIn() {
    // Registration needs no account, so the app is launched signed out and the registration screen
    // is built over it.
    driver.launch()
    driver.current = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
    // Taps wait until the screen's title is showing.
    screens.until { screens.shows("快速注册") }

    // Submitting before a code was sent is stopped on the screen; a registered phone is refused.
    screens.tap(R.id.user_register_submit_button)
    assertEquals("请先使用验证码进行验证!", ShadowToast.getTextOfLatestToast())
    // This phone belongs to a seeded account, so asking for a code is answered with a dialog
    // saying the phone is already registered. The dialog is confirmed before the next phone is
    // typed.
    driver.type(R.id.user_register_phone, "13800000001")
    screens.tap(R.id.user_register_sms_button)
    screens.until { screens.dialogMessage()?.contains("已被注册") == true }
    screens.confirm()

    // A new phone gets its code; after the free ones, a resend asks for the captcha first.
    val phone = "13900000009"
    driver.type(R.id.user_register_phone, phone)
    screens.tap(R.id.user_register_sms_button)
    // The first code goes out without a captcha. The server's record of the last SMS to this phone
    // shows that it was sent.
    screens.until { driver.server.lastSmsAnswer(phone) != null }
    // The second send is still free. The third tap is the one answered with the captcha dialog.
    screens.tap(R.id.user_register_sms_button)
    screens.tap(R.id.user_register_sms_button)
    val captcha = screens.dialog("填写验证码")
    // The server keeps the last captcha code it issued, and the dialog's field is filled with it.
    captcha.findViewById<android.widget.EditText>(R.id.captcha_edit_text)!!.setText(driver.server.lastCaptchaCode())
    screens.confirm()
    // Three SMS reach the phone in all: two without a captcha and one after it.
    screens.until { driver.server.smsCount(phone) == 3 }

    // A wrong code is refused; the code last sent makes the account, and the screen closes.
    driver.type(R.id.user_register_name, "赵新")
    driver.type(R.id.user_register_password, "newpass1")
    driver.type(R.id.user_register_confirm_password, "newpass1")
    // The server refuses a code it never sent, and answers with a dialog that mentions the code.
    driver.type(R.id.user_register_sms_edit_text, "000000")
    screens.tap(R.id.user_register_submit_button)
    screens.until { screens.dialogMessage()?.contains("验证码") == true }
    screens.confirm()
    // The registration activity is captured before the final submit, because driver.current may
    // change once it finishes.
    val registration = driver.current
    // Three codes were sent, and only the last one is accepted.
    driver.type(R.id.user_register_sms_edit_text, driver.server.lastSmsAnswer(phone)!!)
    screens.tap(R.id.user_register_submit_button)
    screens.until { registration.isFinishing }

    // The new student signs in with the phone and the password.
    screens.signIn(phone, "newpass1")
    // The account is new, so its user record is the last one, and it holds the name typed on the
    // form. The sign-in above used the phone as the login.
    assertEquals("赵新", driver.server.data.records("users").last().get("name").asString)
  }

  @Test
  fun theMemberExpiredScreenStartsAMembershipThatTheStandInAnswersUnpaid() {
    // This student has no subscriptions in the seeded data, so the screen offers the free trial.
    screens.signIn("student2", "student123")
    driver.current = Robolectric.buildActivity(StudentMemberExpiredActivity::class.java).setup().get()
    screens.until { screens.shows("您尚未开通会员, 开通后可免费试用30天") }
    assertEquals("开通会员", screens.text(R.id.toolbar_title))

    // A student who never subscribed starts the membership by a request; nothing is paid (402),
    // the screen stays and the student has no subscription.
    val expired = screens.tap(R.id.vip_achieve_expiration_buy)
    // The refused request shows a dialog. After it is confirmed, the same activity must still be
    // current and not finishing.
    screens.until { screens.dialogMessage() == "无法使用该功能, 请去家长端开通" }
    screens.confirm()
    assertTrue(driver.current === expired && !expired.isFinishing)
    // The user record's subscriptions array is still empty, so the refused request created no
    // membership.
    assertEquals(0, driver.server.data.find("users", 1003)!!.getAsJsonArray("subscriptions").size())
  }

  @Test
  fun aMemberRenewsOnTheChargeTabsWhereBuyingIsUnpaidAndACardIsRefused() {
    screens.signIn("student", "student123")
    // The subscriptions are saved as JSON text, so the end of the test can prove that the refused
    // redemptions left them exactly as they were.
    val subscriptions = driver.server.data.find("users", 1001)!!.get("subscriptions").toString()
    driver.current = Robolectric.buildActivity(StudentMemberExpiredActivity::class.java).setup().get()
    // This student already has a membership, so the screen shows an expiry line and a renewal
    // button instead of the trial offer.
    screens.until { screens.textView("立即开通会员") != null }
    // The text from driver.describe() is the failure message if no expiry line is found.
    assertTrue(driver.describe(), screens.texts().any { it.startsWith("会员到期时间为") && it.contains("2027-12-") })

    // The renewal opens the charge tabs; buying online is answered unpaid.
    assertTrue(screens.tap(R.id.vip_achieve_expiration_buy) is MemberChargeTabActivity)
    assertEquals("续费兑换", screens.text(R.id.toolbar_title))
    screens.layout()
    screens.tap(R.id.member_charge_vendor_button)
    screens.until { screens.dialogMessage() == "无法使用该功能, 请去家长端开通" }
    screens.confirm()

    // The card page sends the serial; the stand-in refuses it and its message shows.
    screens.tapText("卡片兑换")
    screens.layout()
    // The serial is sent exactly as typed. The refusal appears in the page's error text view, not
    // in a dialog, so the wait polls that view's text.
    driver.type(R.id.redemptions_serial_edit_text, "VIP-2027-0001")
    screens.tap(R.id.redemptions_serial_button)
    screens.until { screens.shown<TextView>(R.id.redemptions_serial_error_text)?.text == "兑换码无效" }

    // The school's charge screen refuses a card too; the membership stays as it was.
    val account = (driver.current as AccountActivity).requireAccount()
    val intent = Intent(driver.app, SchoolMemberChargeActivity::class.java).putExtra("account", account)
    driver.current = Robolectric.buildActivity(SchoolMemberChargeActivity::class.java, intent).setup().get()
    screens.until { screens.shows("续费兑换") }
    // No serial has been sent yet, so the error text view is not shown.
    assertEquals(null, screens.shown<TextView>(R.id.redemptions_serial_error_text))
    driver.type(R.id.redemptions_serial_edit_text, "VIP-2027-0001")
    screens.tap(R.id.redemptions_serial_button)
    screens.until { screens.shows("兑换码无效") }
    assertTrue(driver.current.isFinishing.not())
    // Both refused cards leave the school screen open and the user's subscriptions identical to
    // the saved text.
    assertEquals(subscriptions, driver.server.data.find("users", 1001)!!.get("subscriptions").toString())
  }

  /**
   * Collects every NumberPicker in a view tree, depth-first and in child order, so index 0 is the
   * first wheel met. A view that is neither a picker nor a group adds nothing.
   */
  private fun wheelsOf(view: android.view.View): List<NumberPicker> = when (view) {
    is NumberPicker -> listOf(view)
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { wheelsOf(view.getChildAt(it)) }
    else -> emptyList()
  }

  /**
   * Finds the view with the given text inside the given tree. A missing match, or one that is not
   * a Button, makes the cast throw.
   */
  private fun buttonOf(view: android.view.View, text: String): Button =
    screens.textView(text, view) as Button

  @Test
  fun theCoursewareFilterHandsBackTheUnitCoursewarePicked() {
    // Signing in lands on the error-bag tab. The filter is then built directly with the schoolbook
    // as its extra.
    screens.signIn("teacher", "teacher123", R.id.teacher_errorbag)
    val filter = openCoursewareFilter()
    assertEquals("选择课件", screens.text(R.id.toolbar_title))

    // The "同步" page: a module opens on its units, a unit on the coursewares carrying its tags.
    framed.tap(partOf("Unit 1", R.id.indicator))
    // The unit row's indicator opens the unit on its coursewares. Taps go to views inside each
    // row, found through partOf.
    framed.tap(partOf("Unit 1 My name's Gina", R.id.indicator))
    assertTrue(framed.shows("Unit 1 Section A 1b 听力"))
    // Checking this row picks the courseware; in the seeded data it has id 8801, as the result
    // shows.
    framed.tap(partOf("Unit 1 单元测试", R.id.check))

    // Confirming hands the courseware back in the extras, under RESULT_CANCELED.
    framed.tap(R.id.toolbar_menu)
    // The toolbar menu is the confirm, and it finishes the filter.
    assertTrue(filter.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).resultCode)
    val result = shadowOf(filter).resultIntent
    assertEquals(8801L, (result.getSerializableExtra("courseware") as Courseware2).id)
    // Only the courseware is set. When a courseware was picked, the unit and module extras stay
    // absent.
    assertNull(result.getSerializableExtra("unit"))
    assertNull(result.getSerializableExtra("unitModule"))
  }

  @Test
  fun theCoursewareFilterTakesOnlyThePageShownWhenConfirmed() {
    screens.signIn("teacher", "teacher123", R.id.teacher_errorbag)
    val filter = openCoursewareFilter()

    // A module picked on "同步" is dropped once the textbook page is the one shown.
    framed.tap(partOf("Unit 2", R.id.check))
    // Switching to the textbook tab makes the module picked earlier irrelevant, because the result
    // holds only what the shown page has chosen.
    framed.tapText("辅导书")
    framed.tap(partOf("七年级英语阅读训练", R.id.indicator))
    // The reading-training book is expanded and its exercise checked; that courseware has id 8803.
    framed.tap(partOf("阅读训练（一）", R.id.check))
    framed.tap(R.id.toolbar_menu)

    val result = shadowOf(filter).resultIntent
    assertEquals(8803L, (result.getSerializableExtra("courseware") as Courseware2).id)
    // Neither the module picked earlier nor the textbook itself comes back, only the courseware.
    assertNull(result.getSerializableExtra("unitModule"))
    assertNull(result.getSerializableExtra("textbook"))
  }

  // The filter's pages are lists, whose rows bind only when laid out.
  private val framed = ScreenStack(driver, frames = true)

  /**
   * Builds the courseware filter for schoolbook 8501 and makes it current. It returns the filter
   * once both pages have bound rows: the sync page's first module and the textbook page's book.
   */
  private fun openCoursewareFilter(): FilterCoursewareActivity {
    val book = GsonHelper.fromJson(driver.server.data.public(driver.server.data.find("schoolbooks", 8501)!!).toString(), Schoolbook::class.java)
    val intent = Intent(driver.app, FilterCoursewareActivity::class.java).putExtra("schoolbook", book)
    val filter = Robolectric.buildActivity(FilterCoursewareActivity::class.java, intent).setup().get()
    driver.current = filter
    // partOf looks inside bound rows, so this wait goes through framed, which lays the list pages
    // out.
    framed.until { framed.shows("Unit 1") && framed.shows("七年级英语阅读训练") }
    return filter
  }

  /**
   * Finds the row through the parent of the view showing the given text, then the child with the
   * given id inside that row. Either lookup throws through !! when nothing is found.
   */
  private fun partOf(row: String, id: Int): View = (framed.textView(row)!!.parent as View).findViewById(id)!!
}
