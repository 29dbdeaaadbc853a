package com.ll100.leaf

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import org.junit.Assert.assertTrue

/**
 * What the teacher tests share: signing in as the teacher through the login screen, and finding
 * and tapping what the screen shows by its text.
 */
class TeacherSupport(val driver: AppDriver) {
  fun loginAsTeacher(): TeacherMainActivity {
    driver.launch()
    driver.type(R.id.session_edittext_username, "teacher")
    driver.type(R.id.session_edittext_password, "teacher123")
    driver.tap(R.id.session_button_login)
    val end = System.currentTimeMillis() + 30000
    while (driver.current !is TeacherMainActivity && System.currentTimeMillis() < end) driver.follow()
    assertTrue(driver.describe(), driver.current is TeacherMainActivity)
    return driver.current as TeacherMainActivity
  }

  /**
   * Lets the network and the main looper run for a while: under load one quiet spell of the
   * driver's settle can come before a response does.
   */
  fun pause(ms: Long = 2500) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) driver.settle(300)
  }

  fun find(root: View, pred: (View) -> Boolean): View? {
    if (pred(root)) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), pred)?.let { return it }
    return null
  }

  fun <T : View> shown(id: Int): T? = find(driver.current.window.decorView) { it.id == id && it.isShown } as T?

  /**
   * Taps the shown text (or, with [partly], a text holding it) through its nearest clickable
   * parent, and follows the screens that opens.
   */
  fun tapText(text: String, partly: Boolean = false) {
    var view = find(driver.current.window.decorView) {
      it is TextView && it.isShown && (it.text.toString() == text || (partly && it.text.toString().contains(text)))
    }
    assertTrue("no \"$text\" on\n" + driver.describe(), view != null)
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
    driver.follow()
    pause()
  }

  /**
   * The alert dialog with this title, once it shows.
   */
  fun dialog(title: String): android.app.AlertDialog {
    val end = System.currentTimeMillis() + 10000
    while (true) {
      val found = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
        .lastOrNull { org.robolectric.Shadows.shadowOf(it).title?.toString() == title }
      if (found != null || System.currentTimeMillis() > end) {
        assertTrue("no dialog \"$title\"", found != null)
        return found!!
      }
      driver.settle(200)
    }
  }

  fun texts(view: View): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
      if (!v.isShown) return
      if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
      if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(view)
    return out
  }
}
