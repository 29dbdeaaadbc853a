/*
 * Signs in as the teacher, opens the class's error statistics from the error-bag tab, and checks
 * the listed questions before and after a category filter and a removal. The helpers read only the
 * page of the pager's current tab. Assertions compare the question ids held by the
 * ErrorbagStatisticAdapter, so they follow the adapter's data rather than whichever rows happen to
 * be laid out. Each step waits with until because the lists load asynchronously after every tap.
 */
package com.ll100.leaf

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.teacher_errorbag.ErrorbagStatisticAdapter
import com.ll100.leaf.ui.teacher_errorbag.FilterCategoryActivity
import com.ll100.leaf.ui.teacher_errorbag.FilterMainActivity
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A teacher follows a class's errors from the error-bag tab: the class's wrong answers by
 * question, filtered by category, and removing a question from them.
 */
@RunWith(RobolectricTestRunner::class)
class ClassErrorStatsTest {
  /**
   * JUnit builds a new instance for each test, so each test runs against a freshly started driver,
   * which the After method stops.
   */
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * The class's row of the error-bag tab (the study tab beside it shows the class's name too).
   */
  private fun clazzRow(): View? =
    screens.textView("七年级1班", driver.view<View>(R.id.subject_recycle))?.let { it.parent as View }

  /**
   * Waiting for 单项选择 makes sure the statistics have loaded before any caller reads the list.
   */
  private fun openClazzStats(): TeacherErrorbagActivity {
    screens.signIn("teacher", "teacher123", R.id.teacher_errorbag)
    screens.until { clazzRow() != null }
    assertTrue(screens.shows("班级错题袋"))
    assertTrue(screens.tap(clazzRow()!!) is TeacherErrorbagActivity)
    screens.until { screens.shows("单项选择") }
    return driver.current as TeacherErrorbagActivity
  }

  /**
   * Whether the page of the tab in front shows the text (the pager keeps the other tab's page
   * beside it).
   */
  private fun pageShows(text: String): Boolean = screens.textView(text, page()) != null

  /**
   * Asks the pager adapter for the fragment at the current item, so that lookups never match the
   * text of the neighbouring tab's page.
   */
  private fun page(): View {
    val activity = driver.current as TeacherErrorbagActivity
    return activity.pagerAdapter.getItem(activity.viewPager.currentItem).view!!
  }

  /**
   * The row of the stat list that shows the text.
   */
  private fun rowOf(text: String): View {
    var view: View = screens.textView(text, page()) ?: throw AssertionError("no \"$text\" on " + driver.describe())
    // Climbs from the matched text view to the RecyclerView's direct child, which is the whole row
    // and holds the row's more button.
    while (view.parent !is RecyclerView) view = view.parent as View
    return view
  }

  private fun remove(row: View) {
    screens.tap(row.findViewById<View>(R.id.errorbag_more_event)!!)
    // The more button opens a popup whose content holds a ListView of actions. The first action is
    // clicked with performItemClick, which uses the list itself as the clicked view when no child
    // has been laid out.
    val items = screens.all<ListView>(shadowOf(driver.app).latestPopupWindow.contentView).first()
    items.performItemClick(items.getChildAt(0) ?: items, 0, items.adapter.getItemId(0))
    // follow picks up what the action opens, and confirm accepts it so that the removal is sent.
    screens.follow()
    screens.confirm()
  }

  /**
   * The questions of the rows the page lists, in order.
   */
  private fun listed(): List<Long> =
    (page().findViewById<RecyclerView>(R.id.swipe_recycler)!!.adapter as ErrorbagStatisticAdapter).data.map { it.question.id }

  @Test
  fun aTeacherFiltersTheClassErrorsByCategoryAndRemovesOne() {
    openClazzStats()
    assertEquals("七年级1班", screens.text(R.id.toolbar_title))
    assertEquals("人教版 七年级上册", screens.text(R.id.secondary_title))
    // Answered wrong within the last 90 days, by 20% of the answers or more, the latest first.
    assertEquals(listOf(8614L, 8613L, 8612L, 8611L), listed())
    assertTrue(pageShows("错率: 100.0% / 学校错率: 100.0%"))

    assertTrue(screens.tap(R.id.filter_layout) is FilterMainActivity)
    assertEquals("全部题型", screens.text(R.id.category_value))
    assertTrue(screens.tap(R.id.category_layout) is FilterCategoryActivity)
    screens.until { screens.shows("基础知识") }
    assertTrue(screens.shows("阅读理解"))
    assertTrue(screens.tapText("单项选择") is FilterMainActivity)
    assertEquals("单项选择", screens.text(R.id.category_value))
    assertTrue(screens.tap(R.id.toolbar_menu) is TeacherErrorbagActivity)
    // With the category set to 单项选择, only two of the four questions remain, still latest first.
    screens.until { listed() == listOf(8614L, 8611L) }

    // The row with the 100% rates belongs to 8614, so the list shrinks from [8614, 8611] to
    // [8611].
    remove(rowOf("错率: 100.0% / 学校错率: 100.0%"))
    screens.until { listed() == listOf(8611L) }
    assertFalse(pageShows("错率: 100.0% / 学校错率: 100.0%"))
    // The server keeps the removal: the question stays out of the class's statistics.
    screens.back()
    assertTrue(screens.tap(clazzRow()!!) is TeacherErrorbagActivity)
    // The reopened screen lists every category again, so 8613 and 8612 return while 8614 stays
    // out.
    screens.until { listed() == listOf(8613L, 8612L, 8611L) }
  }
}
