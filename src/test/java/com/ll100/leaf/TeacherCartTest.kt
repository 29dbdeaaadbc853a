/*
 * Drives the teacher's question cart end to end under Robolectric: each test signs in through
 * AppDriver and ScreenStack, taps through the cart screens, and checks both the texts on screen
 * and the records the driver's server holds. The state the screens share is
 * driver.app.session.selectedCartQuestionIds. The unit page adds ids to it as icons are tapped,
 * and the cart list, the tab badge and the create dialog read it back. openCart edits server data
 * before it signs in, so every screen loads with that data. The drag, rowTexts and paperList
 * helpers reach into views a test has already opened, so they assume that screen is current and
 * its rows are laid out.
 */
package com.ll100.leaf

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonArray
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_cart.CartAddListActivity
import com.ll100.leaf.ui.teacher_cart.CartCreateDialog
import com.ll100.leaf.ui.teacher_cart.CartFromUnitFragment
import com.ll100.leaf.ui.teacher_cart.CartListByGradeFragment
import com.ll100.leaf.ui.teacher_cart.CartQuestionListActivity
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The teacher's question cart: picking questions from a unit, ordering them, and building a test
 * paper from them. A tall screen, so a list's rows are all laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class TeacherCartTest {
  /**
   * JUnit builds a new instance for each test method, so every test gets its own started driver
   * and its own server data.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  /**
   * Runs after every test, failed ones included, so no driver outlives its test.
   */
  @After
  fun stop() = driver.stop()

  /**
   * Returns the activity that sign-in lands on, with the cart tab selected. The server edit has to
   * come first because the screens read that data as soon as the teacher is signed in.
   */
  private fun openCart(): Activity {
    // The cart's questions belong to its own schoolbook: the teachership uses it here.
    driver.server.data.where("teachership_schoolbooks", "teachership_id", 401L).forEach { it.addProperty("schoolbook_id", 601) }
    return screens.signIn("teacher", "teacher123", R.id.teacher_cart)
  }

  /**
   * screens.dialog() gives the latest dialog. Searching only its window's views keeps the tap off
   * any 确定 button on the activity underneath.
   */
  private fun pickInLatestPicker() {
    screens.tapText("确定", screens.dialog().window!!.decorView)
  }

  /**
   * The texts of each row, in the list's order.
   */
  private fun rowTexts(list: RecyclerView): List<String> =
    (0 until list.adapter!!.itemCount).map { screens.texts(list.findViewHolderForAdapterPosition(it)!!.itemView).joinToString(" ") }

  /**
   * Takes the first TeacherCartFragment among the activity's fragments, asks its pager for the
   * page (0 by default) and returns that page's list. It throws if there is no cart fragment or
   * the page is not a CartListByGradeFragment.
   */
  private fun paperList(main: Activity, page: Int = 0): RecyclerView {
    val cart = (main as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<TeacherCartFragment>().first()
    return (cart.pagerAdapter.getItem(page) as CartListByGradeFragment).recyclerView
  }

  /**
   * Presses a row, long-presses it to start the drag, moves the finger over the target row and
   * lets go, as ItemTouchHelper reads a drag.
   */
  private fun drag(list: RecyclerView, from: Int, to: Int) {
    // findViewHolderForAdapterPosition gives null for rows that are not laid out, and the !! then
    // throws. This is why the class asks for a tall screen.
    val source = list.findViewHolderForAdapterPosition(from)!!.itemView
    val target = list.findViewHolderForAdapterPosition(to)!!.itemView
    val x = source.width / 2f
    val startY = source.top + source.height / 2f
    // The finger stops a quarter row past the target's centre, in the direction of the move, so
    // the dragged row clearly crosses the target's middle. For example, moving down onto a target
    // with top 200 and height 100 gives endY = 200 + 50 + 25 = 275.
    val endY = target.top + target.height / 2f + (if (to > from) target.height / 4f else -target.height / 4f)
    // All events of one gesture carry the same down time. Only the event time advances.
    val downTime = SystemClock.uptimeMillis()
    fun send(action: Int, y: Float) {
      val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
      list.dispatchTouchEvent(event)
      event.recycle()
      // Idling the main looper for 50 ms after each event lets the handlers and timers the event
      // posted run before the next event arrives.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    send(MotionEvent.ACTION_DOWN, startY)
    // The long press comes after ACTION_DOWN, so the drag starts with a pointer already down for
    // the moves to follow.
    source.performLongClick()
    // Ten even steps. With startY 50 and endY 275, step 4 sends 50 + 225 × 4 / 10 = 140.
    for (step in 1..10) send(MotionEvent.ACTION_MOVE, startY + (endY - startY) * step / 10)
    send(MotionEvent.ACTION_UP, endY)
    // The longer idle lets the drop settle before driver.settle() and the reads that follow.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    driver.settle()
  }

  @Test
  fun aTeacherBuildsATestPaperFromThreeQuestionsOfAUnitInHerOrder() {
    val main = openCart()
    assertTrue(driver.visibleTexts().containsAll(listOf("组题", "英语", "我的课件", "学校课件", "Unit 1 课堂小测")))

    // The cart starts empty, so the list opens on 共0题.
    val cartList = screens.tap(R.id.teacher_cart_publish_float) as CartQuestionListActivity
    assertTrue(driver.visibleTexts().containsAll(listOf("人教版 七年级上册", "共0题")))
    val add = screens.tap(R.id.toolbar_menu) as CartAddListActivity
    screens.tapText("按单元")
    screens.tapText("请选择模块")
    pickInLatestPicker()
    // Page 1 of the add screen's pager is the by-unit page that 按单元 switched to.
    val unitPage = add.pagerAdapter.getItem(1) as CartFromUnitFragment
    val questions = unitPage.recyclerView
    assertEquals("Unit 1 My name's Gina.", unitPage.moduleText.text)
    assertEquals("Section A", unitPage.unitText.text)
    // childCount counts laid-out rows only, so 3 holds only because the screen is tall enough for
    // every row.
    assertEquals(3, questions.childCount)
    for (i in 0 until 3) {
      // Settling after each tap lets each selection land in the session before the next one, so
      // the ids are stored in tap order.
      questions.getChildAt(i).findViewById<View>(R.id.errorbag_selected_icon)!!.performClick()
      driver.settle()
    }
    // The stored ids follow the order of the taps, not any order the server gives.
    assertEquals(listOf(5001L, 5002L, 5003L), driver.app.session.selectedCartQuestionIds.get())

    add.finish()
    // follow() returns the activity that is on top once the add screen has finished.
    assertTrue(screens.follow() === cartList)
    assertTrue(driver.visibleTexts().contains("共3题"))
    // The first question goes to the end.
    drag(cartList.recyclerView, 0, 2)
    // Moving row 0 to position 2 shifts the other two rows up one place, and the 第N题 labels are
    // renumbered to match the new positions.
    val order = rowTexts(cartList.recyclerView)
    assertTrue(order[0].startsWith("第1题 — Nice to meet you!"))
    assertTrue(order[1].startsWith("第2题 — Are you Helen?"))
    assertTrue(order[2].startsWith("第3题 — What's your name?"))

    val create = screens.tap(R.id.cart_question_publish) as CartCreateDialog
    driver.type(R.id.cart_test_paper_title, "Unit 1 单元练习")
    // The create dialog hands its result to the cart list, which closes too.
    assertTrue(screens.tap(R.id.filter_confirm) === main)
    assertTrue(create.isFinishing)
    assertTrue(cartList.isFinishing)

    val papers = paperList(main)
    // The first four texts of the new paper's row: title, author, grade, and question count with
    // points.
    assertEquals(listOf("Unit 1 单元练习", "组卷人: 王老师", "七年级", "3题 (15分)"), screens.texts(papers.getChildAt(0)).take(4))
    assertTrue(screens.tap(papers.getChildAt(0)) is TestPaperPageActivity)
    // The paper keeps the cart's order; the preview's first page shows its questions in that order.
    val paper = driver.server.data.records("coursewares").first { it.get("name").asString == "Unit 1 单元练习" }
    // The saved entries keep the dragged order, with 5001 now last.
    assertEquals(listOf(5002L, 5003L, 5001L), paper.getAsJsonArray("_entries").map { it.asJsonObject.get("question_id").asLong })
    val shown = driver.visibleTexts().joinToString("\n")
    // indexOf gives -1 for a text that is not shown, and those are dropped. The check needs at
    // least two of the questions on the first page, appearing in rising positions. The list itself
    // is the failure message.
    val positions = listOf("Nice to meet you!", "Are you Helen?", "What's your name?").map { shown.indexOf(it) }.filter { it >= 0 }
    assertTrue(positions.toString(), positions.size >= 2 && positions == positions.sorted())
  }

  @Test
  fun theCreateDialogRefusesAnEmptyTitleAndShowsTheServersRefusal() {
    val main = openCart()
    // Fills the cart straight through the session instead of tapping icons.
    driver.app.session.selectedCartQuestionIds.set(arrayListOf(5004L, 5005L))
    screens.tap(R.id.teacher_cart_publish_float)
    assertTrue(driver.visibleTexts().contains("共2题"))
    val create = screens.tap(R.id.cart_question_publish) as CartCreateDialog
    // Clearing the log means the POST check below only sees requests made by the confirm taps.
    driver.server.requestLog.clear()

    screens.tap(R.id.filter_confirm)
    assertEquals("请填写课件名称", ShadowToast.getTextOfLatestToast())
    assertFalse(create.isFinishing)
    // An empty title is stopped in the app: a toast, the dialog stays open, and nothing is posted.
    assertFalse(driver.server.requestLog.any { it.startsWith("POST") })

    // A title of blanks passes the app's check; the server refuses it and the dialog stays open.
    driver.type(R.id.cart_test_paper_title, "   ")
    screens.tap(R.id.filter_confirm)
    // The alert is closed again as the request ends; the one shown last says it.
    assertEquals("名称不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    assertFalse(create.isFinishing)
    // Exactly one courseware carries _storehouse after the refusal. This checks that the blank
    // title created no further one.
    assertEquals(1, driver.server.data.records("coursewares").count { it.has("_storehouse") })
  }

  @Test
  fun theUnitPickerOfAModuleWithoutUnitsConfirmsWithNothingPicked() {
    // Before sign-in, module 761 is given an empty units array, so the unit picker has nothing to
    // offer.
    driver.server.data.find("unit_modules", 761)!!.add("units", JsonArray())
    openCart()
    screens.tap(R.id.teacher_cart_publish_float)
    val add = screens.tap(R.id.toolbar_menu) as CartAddListActivity
    screens.tapText("按单元")
    screens.tapText("请选择模块")
    pickInLatestPicker()
    val unitPage = add.pagerAdapter.getItem(1) as CartFromUnitFragment
    assertEquals("Unit 1 My name's Gina.", unitPage.moduleText.text)
    screens.tapText("请选择单元")
    pickInLatestPicker()
    // With nothing to pick, confirming the picker leaves the add screen on top, and the unit text
    // keeps its placeholder.
    assertTrue(driver.current === add)
    assertEquals("请选择单元", unitPage.unitText.text)
  }

  @Test
  fun questionsLeaveTheCartByTheirIconAndByClearing() {
    val main = openCart() as TeacherMainActivity
    val cartList = screens.tap(R.id.teacher_cart_publish_float) as CartQuestionListActivity
    val add = screens.tap(R.id.toolbar_menu) as CartAddListActivity
    screens.tapText("按单元")
    screens.tapText("请选择模块")
    pickInLatestPicker()
    val questions = (add.pagerAdapter.getItem(1) as CartFromUnitFragment).recyclerView
    // Looks the icon up again on each call, since rows are found by their current child position.
    val icon = { i: Int -> questions.getChildAt(i).findViewById<View>(R.id.errorbag_selected_icon)!! }
    icon(0).performClick()
    icon(1).performClick()
    icon(2).performClick()
    // A second tap takes the question out again.
    icon(1).performClick()
    // A single settle after all four taps. Tapping the same icon again removes its id.
    driver.settle()
    // Removing 5002 keeps the order of the ids that remain.
    assertEquals(listOf(5001L, 5003L), driver.app.session.selectedCartQuestionIds.get())
    // The cart tab's badge counts the selected questions.
    val badge = main.findViewById<BottomNavigationView>(R.id.main_tab)!!.getBadge(R.id.teacher_cart)!!
    assertEquals(2, badge.number)

    add.finish()
    assertTrue(screens.follow() === cartList)
    // Polls because the list reloads its count after the add screen closes.
    screens.until { driver.visibleTexts().contains("共2题") }
    screens.tap(R.id.cart_handle_all)
    // Clearing all needs the confirmation dialog to be accepted.
    screens.confirm()
    assertTrue(driver.visibleTexts().contains("共0题"))
    // A cleared cart stores null rather than an empty list, and the tab's badge is removed as
    // well.
    assertEquals(null, driver.app.session.selectedCartQuestionIds.get())
    assertEquals(null, main.findViewById<BottomNavigationView>(R.id.main_tab)!!.getBadge(R.id.teacher_cart))
    // An empty cart makes no paper.
    assertTrue(screens.tap(R.id.cart_question_publish) === cartList)
    assertEquals("没有题目可供操作", ShadowToast.getTextOfLatestToast())
  }
}
