package com.ll100.leaf

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.ui.student_workout.StudentWorkoutConstants
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * What the homework tests do as a student: log in, open the homework tab, tap a homework, wait
 * for a screen, answer a dialog, come back from a screen with its result.
 */
class HomeworkScreens(val driver: AppDriver) {

  fun openHomeworkList(): StudentMainActivity {
    driver.launch()
    driver.type(R.id.session_edittext_username, "student")
    driver.type(R.id.session_edittext_password, "student123")
    driver.tap(R.id.session_button_login)
    waitUntil { driver.current is StudentMainActivity }
    driver.view<BottomNavigationView>(R.id.main_tab).selectedItemId = R.id.student_homework
    waitUntil { find(driver.current.window.decorView) { it is TextView && it.text.toString() == "全部" } != null }
    return driver.current as StudentMainActivity
  }

  /**
   * Lets the app run (its network, players and timers) until the condition holds, following the
   * screens it starts.
   */
  fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      if (System.currentTimeMillis() > end) throw AssertionError("timed out on\n" + driver.describe() + "\ndialog: " + dialogMessage())
      driver.settle(200)
      driver.follow()
    }
  }

  fun find(view: View, test: (View) -> Boolean): View? {
    if (!view.isShown) return null
    if (test(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
    return null
  }

  fun textView(text: String): TextView? =
    find(driver.current.window.decorView) { it is TextView && it.text.toString() == text } as TextView?

  /**
   * Taps the row or button that shows the text, as a user's finger would.
   */
  fun tapText(text: String): Activity {
    var view: View? = textView(text) ?: throw AssertionError("no \"$text\" in\n" + driver.describe())
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    return driver.follow()
  }

  /**
   * The text page inside the view with the id.
   */
  fun page(id: Int): ShadowBridgePage =
    ShadowBridgePage.of(find(driver.view(id)) { it is WebView } as WebView)

  fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

  /**
   * Taps the dialog's positive button.
   */
  fun confirm() {
    val dialog = dialog() ?: throw AssertionError("no dialog on\n" + driver.describe())
    when (dialog) {
      is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      is android.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      else -> throw AssertionError("not an alert: $dialog")
    }
    driver.follow()
  }

  fun dialogMessage(): String? {
    val dialog = dialog() ?: return null
    return (dialog.findViewById<TextView>(android.R.id.message))?.text?.toString()
  }

  /**
   * Hands the finished screen's result back to the screen that started it, and shows that one.
   */
  fun returnTo(parent: Activity) {
    val child = driver.current
    assertTrue("${child.javaClass.simpleName} is still open", child.isFinishing)
    val result = shadowOf(child)
    shadowOf(parent).receiveResult(child.intent, result.resultCode, result.resultIntent)
    driver.current = parent
    driver.follow()
  }

  /**
   * Back from a screen to the one below it.
   */
  fun back(parent: Activity) {
    driver.current.finish()
    driver.current = parent
    driver.settle()
  }

  /**
   * The homework list of the tab with the filter ("unfinished", "unrevised", "" for all).
   */
  fun list(main: StudentMainActivity, filter: String): StudentWorkoutConstants {
    val container = main.supportFragmentManager.fragments.first { it is HomeworkContainerFragment }
    return container.childFragmentManager.fragments.map { it as StudentWorkoutConstants }.first { it.filter == filter }
  }

  /**
   * Pulls the list down to reload it.
   */
  fun pullToRefresh(list: StudentWorkoutConstants) {
    list.onRefresh()
    driver.settle()
    waitUntil { !list.swipeRefreshLayout.isRefreshing }
  }

  fun rowTitle(list: StudentWorkoutConstants, name: String): TextView =
    find(list.recyclerView) { it is TextView && it.text.toString() == name } as TextView? ?: throw AssertionError("no $name in the list")
}
