package com.ll100.leaf

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.account.SessionActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Keeps the screens a test has opened on top of each other, as the system's back stack does: a
 * screen that finishes is closed and its result reaches the screen below it, when that one started
 * it for a result.
 *
 * With [frames], each step lays the screen out at a phone's size and draws a few frames (see
 * [layout]), as the study and error-book screens need.
 */
class ScreenStack(val driver: AppDriver, private val frames: Boolean = false) {
  private val below = ArrayList<Pair<Activity, Intent>>()
  private val requestCodes = HashMap<Intent.FilterComparison, Int>()
  private val controllers = HashMap<Activity, ActivityController<out Activity>>()

  /**
   * Signs in through the login screen and opens a tab of the home screen.
   */
  fun signIn(login: String, password: String, tab: Int): Activity {
    signIn(login, password)
    driver.view<BottomNavigationView>(R.id.main_tab).selectedItemId = tab
    return follow()
  }

  /**
   * Signs in through the login screen (opening the app first, unless the login screen shows) and
   * waits for the home screen, on the tab it opens with.
   */
  fun signIn(login: String, password: String): Activity {
    val shown = runCatching { driver.current }.getOrNull()
    if (shown !is SessionActivity || shown.isFinishing) driver.launch()
    submitLogin(login, password)
    until { driver.current.findViewById<View>(R.id.main_tab) != null }
    return follow()
  }

  /**
   * Types the login and password into the login screen on top and taps its button; returns the
   * screen that shows then (the login screen again, when the login is refused). After a log out the
   * home screen still runs, and a login only closes the login screen.
   */
  fun submitLogin(login: String, password: String): Activity {
    driver.type(R.id.session_edittext_username, login)
    driver.type(R.id.session_edittext_password, password)
    return tap(R.id.session_button_login)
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
        if (requestCode != null) shadowOf(previous).callOnActivityResult(requestCode, shadowOf(top).resultCode, handedOver(shadowOf(top).resultIntent))
        controllers[previous]?.resume()
        continue
      }
      val intent = shadowOf(driver.app).nextStartedActivity ?: break
      val clazz = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
      // A screen that finished as it started the next (the login screen) is not below it.
      if (!top.isFinishing) below.add(top to intent)
      // The screen below is paused while another covers it, and resumed when it is back on top.
      if (!top.isFinishing) controllers[top]?.pause()
      val controller = Robolectric.buildActivity(clazz, handedOver(intent)!!).setup()
      controllers[controller.get()] = controller
      driver.current = controller.get()
    }
    if (frames) layout()
    return driver.current
  }

  /**
   * Lays the screen out at a phone's size, so lists bind their rows, and draws a few frames, so
   * scrolling pagers settle on their page.
   */
  fun layout() {
    val decor = driver.current.window.decorView
    val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
    for (frame in 0 until 10) {
      decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
      decor.layout(0, 0, 1080, 1920)
      decor.draw(canvas)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    driver.settle()
  }

  /**
   * Lets the app run until the condition holds (the machine may be slow to answer).
   */
  fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30000
    while (!condition() && System.currentTimeMillis() < end) follow()
    org.junit.Assert.assertTrue(driver.describe() + (dialogMessage()?.let { "\ndialog: $it" } ?: ""), condition())
  }

  fun tap(id: Int): Activity {
    if (frames) layout()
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
  fun tapText(text: String): Activity = tapText(text, driver.current.window.decorView)

  /**
   * Taps the text shown within [root] (a part of the screen, or a dialog's window).
   */
  fun tapText(text: String, root: View): Activity {
    if (frames) layout()
    return tapShown(textView(text, root) ?: throw AssertionError("no \"$text\" on " + driver.describe()))
  }

  /**
   * Taps the shown text that holds [part].
   */
  fun tapTextContaining(part: String): Activity =
    tapShown(find { it is TextView && it.text.contains(part) } as TextView? ?: throw AssertionError("no \"$part\" on " + driver.describe()))

  /**
   * Taps the nearest view holding the text that listens for taps (or, when none does, the nearest
   * clickable one, as a tab).
   */
  private fun tapShown(shown: TextView): Activity {
    var view: View? = shown
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    if (view == null) {
      view = shown
      while (view != null && !view.isClickable) view = view.parent as? View
    }
    return tap(view ?: throw AssertionError("\"${shown.text}\" can't be tapped"))
  }

  /**
   * The first shown view within [root] (the screen by default) that passes the test.
   */
  fun find(root: View = driver.current.window.decorView, test: (View) -> Boolean): View? {
    if (!root.isShown) return null
    if (test(root)) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
    return null
  }

  /**
   * The shown view with the id, or null while it is not shown.
   */
  fun <T : View> shown(id: Int): T? {
    @Suppress("UNCHECKED_CAST")
    return find { it.id == id } as T?
  }

  /**
   * The views of the type within [root], shown or not.
   */
  inline fun <reified T : View> all(root: View = driver.current.window.decorView): List<T> = all(root, T::class.java)

  fun <T : View> all(root: View, type: Class<T>): List<T> {
    val out = ArrayList<T>()
    fun walk(view: View) {
      if (type.isInstance(view)) out.add(type.cast(view))
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    return out
  }

  /**
   * The texts shown within [root] (the screen by default), in view order.
   */
  fun texts(root: View = driver.current.window.decorView): List<String> {
    val out = ArrayList<String>()
    fun walk(view: View) {
      if (!view.isShown) return
      if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(root)
    return out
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
  fun dialog(): Dialog = dialogs().last()

  /**
   * The dialogs showing, in the order they were shown.
   */
  fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing && it !is ProgressDialog }

  /**
   * The alert with this title, once it shows.
   */
  fun dialog(title: String): android.app.AlertDialog {
    fun titled() = dialogs().filterIsInstance<android.app.AlertDialog>().lastOrNull { shadowOf(it).title?.toString() == title }
    until { titled() != null }
    return titled()!!
  }

  /**
   * The message of the dialog showing last, or null when none shows.
   */
  fun dialogMessage(): String? = dialogs().lastOrNull()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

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
   * Recreates the screen on top, as the system does when the device is rotated.
   */
  fun recreate(): Activity {
    val controller = controllers.remove(driver.current)!!.recreate()
    controllers[controller.get()] = controller
    driver.current = controller.get()
    return follow()
  }

  /**
   * Picks the item with this title in the popup menu the screen shows last.
   */
  fun pickMenu(title: String): Activity {
    val items = popupList()
    val position = (0 until items.adapter.count).firstOrNull { items.adapter.getItem(it).toString() == title }
      ?: throw AssertionError("no \"$title\" in " + menuTitles())
    items.performItemClick(items.getChildAt(position) ?: items, position, items.adapter.getItemId(position))
    return follow()
  }

  /**
   * The titles of the items the last popup menu shows.
   */
  fun menuTitles(): List<String> = popupList().let { items -> (0 until items.adapter.count).map { items.adapter.getItem(it).toString() } }

  private fun popupList(): android.widget.ListView {
    fun list(view: View): android.widget.ListView? = view as? android.widget.ListView
      ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    return list(shadowOf(driver.app).latestPopupWindow.contentView) ?: throw AssertionError("no popup menu")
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

  /**
   * On the repeat recording screen: starts, records each sentence (checking the score the prompt
   * shows), uploads the reading once confirmed, and waits for the screen to close.
   */
  fun repeatSentences(sentences: Int, scored: String) {
    fun prompt() = text(R.id.repeat_text_monitor_prompt)
    val testing = driver.current
    until { prompt() == "点击按钮开始作业" }
    tap(R.id.repeat_text_monitor_control)
    for (sentence in 1..sentences) {
      until { prompt() == "点击话筒开始跟读录音" }
      tap(R.id.repeat_text_monitor_control)
      if (prompt() == "正在录音") tap(R.id.repeat_text_monitor_right)
      until { prompt().contains("评分") }
      org.junit.Assert.assertEquals(scored, prompt())
      tap(R.id.repeat_text_monitor_right)
    }
    until { prompt() == "上传跟读录音" }
    tap(R.id.repeat_text_monitor_control)
    org.junit.Assert.assertEquals("上传后可继续练习!", dialogMessage())
    confirm()
    until { testing.isFinishing }
  }

  /**
   * The intent as the system hands it to another screen: written to a parcel and read back, so
   * the two screens share none of its extras' objects.
   */
  private fun handedOver(intent: Intent?): Intent? {
    if (intent == null) return null
    val parcel = android.os.Parcel.obtain()
    try {
      intent.writeToParcel(parcel, 0)
      parcel.setDataPosition(0)
      return Intent.CREATOR.createFromParcel(parcel)
    } finally {
      parcel.recycle()
    }
  }
}
