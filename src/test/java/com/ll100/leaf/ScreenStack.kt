package com.ll100.leaf

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_talk.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Keeps the screens a test has opened on top of each other, as the system's back stack does: a
 * screen that finishes is closed and its result reaches the screen below it, when that one started
 * it for a result.
 */
class ScreenStack(private val driver: AppDriver) {
  private val below = ArrayList<Pair<Activity, Intent>>()
  private val requestCodes = HashMap<Intent.FilterComparison, Int>()

  /**
   * Signs in through the login screen and opens a tab of the home screen.
   */
  fun signIn(login: String, password: String, tab: Int): Activity {
    driver.launch()
    driver.type(R.id.session_edittext_username, login)
    driver.type(R.id.session_edittext_password, password)
    driver.tap(R.id.session_button_login)
    until { driver.current.findViewById<View>(R.id.main_tab) != null }
    driver.view<BottomNavigationView>(R.id.main_tab).selectedItemId = tab
    return follow()
  }

  /**
   * Lets the app run; closes the screens that finished and opens the screens started, until none
   * is left to do. Returns the screen on top.
   */
  fun follow(): Activity {
    while (true) {
      driver.settle()
      while (true) {
        val started = shadowOf(driver.current).nextStartedActivityForResult ?: break
        if (started.requestCode >= 0) requestCodes[Intent.FilterComparison(started.intent)] = started.requestCode
      }
      val top = driver.current
      if (top.isFinishing && below.isNotEmpty()) {
        val (previous, intent) = below.removeAt(below.size - 1)
        val requestCode = requestCodes.remove(Intent.FilterComparison(intent))
        driver.current = previous
        if (requestCode != null) shadowOf(previous).callOnActivityResult(requestCode, shadowOf(top).resultCode, shadowOf(top).resultIntent)
        continue
      }
      val intent = shadowOf(driver.app).nextStartedActivity ?: break
      val clazz = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
      below.add(top to intent)
      driver.current = Robolectric.buildActivity(clazz, intent).setup().get()
    }
    return driver.current
  }

  /**
   * Lets the app run until the condition holds (the machine may be slow to answer).
   */
  fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30000
    while (!condition() && System.currentTimeMillis() < end) follow()
    org.junit.Assert.assertTrue(driver.describe(), condition())
  }

  fun tap(id: Int): Activity {
    driver.view<View>(id).performClick()
    return follow()
  }

  fun tap(view: View): Activity {
    view.performClick()
    return follow()
  }

  /**
   * Taps the shown text, as a user taps the row or button that holds it.
   */
  fun tapText(text: String): Activity {
    var view: View? = textView(text) ?: throw AssertionError("no \"$text\" on " + driver.describe())
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    return tap(view ?: throw AssertionError("\"$text\" can't be tapped"))
  }

  fun textView(text: String, root: View = driver.current.window.decorView): TextView? {
    if (!root.isShown) return null
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) textView(text, root.getChildAt(i))?.let { return it }
    return null
  }

  fun text(id: Int): String = driver.view<TextView>(id).text.toString()

  fun shows(text: String): Boolean = textView(text) != null

  /**
   * The dialog the screen shows last (a question, a message or a list to pick from).
   */
  fun dialog(): Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it !is ProgressDialog }

  /**
   * Answers the question the screen asks with its positive button.
   */
  fun confirm(): Activity {
    when (val dialog = dialog()) {
      is AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
      else -> throw AssertionError("$dialog asks nothing")
    }
    return follow()
  }

  /**
   * The system back key on the screen on top.
   */
  fun back(): Activity {
    driver.current.onBackPressed()
    return follow()
  }

  /**
   * Picks the item showing the text in the list the dialog on screen offers.
   */
  fun pick(text: String): Activity {
    val list = when (val dialog = dialog()) {
      is AlertDialog -> dialog.listView
      is androidx.appcompat.app.AlertDialog -> dialog.listView
      else -> throw AssertionError("$dialog offers no list")
    }
    val position = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == text }
      ?: throw AssertionError("no \"$text\" in the list")
    list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    return follow()
  }
}
