package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.account.SessionActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * Walks the screens of the self-study and error-book jobs on top of AppDriver: keeps the back
 * stack, so a screen that finishes hands its result to the one that opened it, and taps what
 * shows a given text, as a user picks a row of a list.
 */
class StudyScreens(val driver: AppDriver) {
  private val stack = ArrayList<Activity>()

  val current: Activity
    get() = driver.current

  fun loginAsStudent(): Activity {
    driver.launch()
    driver.type(R.id.session_edittext_username, "student")
    driver.type(R.id.session_edittext_password, "student123")
    driver.tap(R.id.session_button_login)
    var tries = 0
    while (driver.current is SessionActivity && tries++ < 10) driver.follow()
    return follow()
  }

  /**
   * Starts each activity the app asked for and, when the current one finishes, returns to the
   * one below it with its result.
   */
  fun follow(): Activity {
    while (true) {
      driver.settle()
      val intent: Intent? = shadowOf(driver.app).nextStartedActivity
      if (intent != null) {
        stack.add(driver.current)
        val clazz = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        driver.current = Robolectric.buildActivity(clazz, intent).setup().get()
        continue
      }
      if (driver.current.isFinishing && stack.isNotEmpty()) {
        val finished = driver.current
        val previous = stack.removeAt(stack.size - 1)
        val result = shadowOf(finished)
        try {
          shadowOf(previous).receiveResult(finished.intent, result.resultCode, result.resultIntent)
        } catch (e: RuntimeException) {
          // Started without asking for a result.
        }
        driver.current = previous
        continue
      }
      layout()
      return driver.current
    }
  }

  fun back(): Activity {
    driver.current.onBackPressed()
    return follow()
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

  fun find(text: String, within: Int? = null): View? {
    var found: View? = null
    fun walk(view: View) {
      if (found != null || !view.isShown) return
      if (view is TextView && view.text.toString() == text) found = view
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(if (within == null) driver.current.window.decorView else driver.view(within))
    return found
  }

  /**
   * Taps the view showing the text, or the row of a list that holds it.
   */
  fun tapText(text: String, within: Int? = null): Activity {
    layout()
    val shown: View = find(text, within) ?: throw AssertionError("no \"$text\" on " + driver.describe())
    // The nearest view that listens for taps: the text, its row, or the option it belongs to.
    var view: View? = shown
    while (view != null && !view.hasOnClickListeners() && (view.parent as? View)?.parent !is RecyclerView) view = view.parent as? View
    if (view == null || !view.hasOnClickListeners()) {
      view = shown
      while (!view!!.isClickable && view.parent is View) view = view.parent as View
    }
    view.performClick()
    return follow()
  }

  fun tap(id: Int): Activity {
    layout()
    driver.view<View>(id).performClick()
    return follow()
  }

  /**
   * Answers the dialog on screen with its positive button.
   */
  fun confirm(): Activity {
    val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: throw AssertionError("no dialog on " + driver.describe())
    dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    return follow()
  }

  fun texts(): List<String> = driver.visibleTexts()

  fun alert(): String? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }
}
