/*
 * start must run before launch, since it opens the server on the port named in the server's
 * settings. launch and tap both end in follow, which settles the loopers and builds every activity
 * the app queued, leaving current on the last one. view, type, visibleTexts and describe all act
 * on current.
 */
package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ll100.leaf.ui.common.LaunchActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.LeafServer

/**
 * Drives the app under Robolectric as a user would, against the server stand-in: starts the
 * screens the app starts, types, taps and waits for the network.
 */
class AppDriver {
  val server = LeafServer()
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication
  lateinit var current: Activity

  fun start(): AppDriver {
    server.start(server.data.settings().get("port").asInt)
    return this
  }

  fun stop() {
    server.stop()
  }

  /**
   * Opens LaunchActivity and follows the screens it starts.
   */
  fun launch(): Activity {
    // setup takes the activity through create, start and resume, as the system would.
    current = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    return follow()
  }

  /**
   * Lets the app's background work and main looper run until it is idle.
   */
  fun settle(timeoutMs: Long = 5000) {
    val end = System.currentTimeMillis() + timeoutMs
    var quiet = 0
    // The loop ends after five idle checks in a row or at the timeout. Any busy check resets the
    // count, so even an idle app waits about 5 × 40 = 200 ms.
    while (System.currentTimeMillis() < end && quiet < 5) {
      val busy = !shadowOf(Looper.getMainLooper()).isIdle
      shadowOf(Looper.getMainLooper()).idle()
      quiet = if (busy) 0 else quiet + 1
      Thread.sleep(40)
    }
  }

  /**
   * Starts each activity the app asked for, until none is waiting; returns the last one.
   */
  fun follow(): Activity {
    settle()
    while (true) {
      // nextStartedActivity removes each intent it returns, so the loop ends once the queue is
      // empty.
      val intent: Intent = shadowOf(app).nextStartedActivity ?: break
      // Only explicit intents work here, because the component's class name picks the activity.
      val clazz = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
      current = Robolectric.buildActivity(clazz, intent).setup().get()
      settle()
    }
    return current
  }

  fun <T : View> view(id: Int): T = current.findViewById<T>(id)!!

  fun type(id: Int, text: String) {
    view<EditText>(id).setText(text)
  }

  fun tap(id: Int): Activity {
    view<View>(id).performClick()
    return follow()
  }

  /**
   * The texts a user sees on the current screen, in view order.
   */
  fun visibleTexts(activity: Activity = current): List<String> {
    val texts = ArrayList<String>()
    fun walk(view: View) {
      // isShown is false if the view or any of its ancestors is hidden, so hidden subtrees are
      // skipped.
      if (!view.isShown) return
      if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
      // An EditText is also a TextView, so its typed text is taken on the line above; its hint
      // counts only when the field is empty.
      if (view is EditText && view.text.isBlank() && !view.hint.isNullOrBlank()) texts.add(view.hint.toString())
      if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
  }

  fun describe(activity: Activity = current): String =
    activity.javaClass.name + "\n" + visibleTexts(activity).joinToString("\n") { "  $it" }
}
