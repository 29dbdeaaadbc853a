/*
 * Extension helpers that let tests reach into the student's homework tab without knowing its
 * fragments. homeworkList selects a tab and returns the list fragment behind it, and the other
 * helpers search that fragment's recycler view for a homework's title or row, or for the intent a
 * tap starts. Lookups wait with until, because the lists fill only after they are selected. page
 * wraps the first WebView under a view in ShadowBridgePage so its text can be read.
 */
package com.ll100.leaf

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.ui.student_workout.StudentWorkoutConstants
import org.robolectric.Shadows.shadowOf

/*
 * The student's homework tab, on ScreenStack: its lists, the homework they show, and the text page
 * of a homework screen.
 */

/**
 * Selects one of the homework tab's lists (未完成, 待订正, 全部) and returns it.
 */
fun ScreenStack.homeworkList(title: String): StudentWorkoutConstants {
  val main = driver.current as StudentMainActivity
  // A local function, so each call looks the fragment up again. Before the tab is built it returns
  // null instead of failing.
  fun container() = main.supportFragmentManager.fragments.filterIsInstance<HomeworkContainerFragment>().firstOrNull()
  until { container()?.view != null && container()!!.tabLayout.tabCount > 0 }
  val container = container()!!
  // Tab labels are trimmed before they are compared. first throws when no tab carries the title.
  val index = (0 until container.tabLayout.tabCount).first { container.tabLayout.getTabAt(it)!!.text.toString().trim() == title }
  container.tabLayout.getTabAt(index)!!.select()
  follow()
  // The same index that picked the tab also picks its list from the pager adapter's fragments.
  return container.recycleAdapter.fragments[index]
}

/**
 * The homework names the list shows, card after card.
 */
fun ScreenStack.homeworkNames(list: StudentWorkoutConstants): List<String> =
  all<RecyclerView>(list.recyclerView).filter { it.id == R.id.workathon_card_list_view }
    .flatMap { inner -> (0 until inner.childCount).map { texts(inner.getChildAt(it)).first() } }

/**
 * The title of the homework of that name in the list, once the list shows it.
 */
fun ScreenStack.homeworkTitle(list: StudentWorkoutConstants, name: String): TextView {
  // Waits until the title appears, then searches once more to return it.
  until { find(list.recyclerView) { it is TextView && it.text.toString() == name } != null }
  return find(list.recyclerView) { it is TextView && it.text.toString() == name } as TextView
}

/**
 * The row of the homework of that name in the list.
 */
fun ScreenStack.homeworkRow(list: StudentWorkoutConstants, name: String): View {
  var row: View = homeworkTitle(list, name)
  // Climbs until the parent is a card's inner list, so the returned row is that list's direct
  // child.
  while ((row.parent as View).id != R.id.workathon_card_list_view) row = row.parent as View
  return row
}

/**
 * Taps the homework of that name in the list; returns the screen it asked for, not started yet.
 */
fun ScreenStack.tapHomework(list: StudentWorkoutConstants, name: String): Intent {
  homeworkRow(list, name).performClick()
  // Returns only the intent. No activity is built, so the caller can check the extras while the
  // list stays current.
  return shadowOf(driver.app).nextStartedActivity
}

/**
 * Pulls the list down to reload it.
 */
fun ScreenStack.pullToRefresh(list: StudentWorkoutConstants) {
  // Calls the fragment's refresh handler directly instead of swiping. The reload counts as
  // finished once the refreshing indicator turns off.
  list.onRefresh()
  follow()
  until { !list.swipeRefreshLayout.isRefreshing }
}

/**
 * The text page inside the view with the id.
 */
fun ScreenStack.page(id: Int): ShadowBridgePage =
  ShadowBridgePage.of(find(driver.view(id)) { it is WebView } as WebView)
