package com.ll100.leaf

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.ui.student_workout.StudentWorkoutConstants
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the student's tests do as the student: log in, open the homework tab and its lists, tap a
 * homework, and hand a finished screen's result back to the screen that started it.
 */
class StudentHome(val driver: AppDriver) {
  fun login(): StudentMainActivity {
    driver.launch()
    driver.type(R.id.session_edittext_username, "student")
    driver.type(R.id.session_edittext_password, "student123")
    driver.tap(R.id.session_button_login)
    // The sign-in requests may take longer than one settle on a cold start.
    for (i in 0 until 10) {
      if (driver.current is StudentMainActivity) break
      driver.follow()
    }
    return driver.current as StudentMainActivity
  }

  /**
   * Lets the app run until the condition holds (the network answers on other threads, so one
   * quiet main looper does not mean the answers are in).
   */
  fun waitFor(what: String, condition: () -> Boolean) {
    for (i in 0 until 50) {
      if (condition()) return
      driver.settle(200)
    }
    throw AssertionError("waited in vain for $what on " + driver.describe())
  }

  fun main(): StudentMainActivity = driver.current as StudentMainActivity

  /**
   * Taps the bottom bar's item for the tab.
   */
  fun openTab(itemId: Int) {
    val item = all<BottomNavigationItemView>(main().bottomNavigationView).first { it.itemData.itemId == itemId }
    item.performClick()
    driver.settle()
  }

  fun container(): HomeworkContainerFragment =
    main().supportFragmentManager.fragments.first { it is HomeworkContainerFragment } as HomeworkContainerFragment

  /**
   * Selects one of the list's tabs (未完成, 待订正, 全部) and returns its list.
   */
  fun list(title: String): StudentWorkoutConstants {
    val container = container()
    val index = (0 until container.tabLayout.tabCount).first { container.tabLayout.getTabAt(it)!!.text.toString().trim() == title }
    container.tabLayout.getTabAt(index)!!.select()
    driver.settle()
    return container.recycleAdapter.fragments[index]
  }

  /**
   * The homework names the list shows, card after card.
   */
  fun homeworkNames(list: StudentWorkoutConstants): List<String> =
    all<RecyclerView>(list.recyclerView).filter { it.id == R.id.workathon_card_list_view }
      .flatMap { inner -> (0 until inner.childCount).map { texts(inner.getChildAt(it)).first() } }

  /**
   * Taps the homework of that name in the list; returns the screen it asked for, not started yet.
   */
  fun tapHomework(list: StudentWorkoutConstants, name: String): Intent {
    val text = all<TextView>(list.recyclerView).first { it.text.toString() == name }
    var row: View = text
    while ((row.parent as View).id != R.id.workathon_card_list_view) row = row.parent as View
    row.performClick()
    return shadowOf(driver.app).nextStartedActivity
  }

  /**
   * Starts the screen the intent names, as the app would.
   */
  fun start(intent: Intent): Activity {
    driver.current = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    driver.settle()
    return driver.current
  }

  companion object {
    inline fun <reified T : View> all(root: View): List<T> = all(root, T::class.java)

    fun <T : View> all(root: View, type: Class<T>): List<T> {
      val out = ArrayList<T>()
      fun walk(view: View) {
        if (type.isInstance(view)) out.add(type.cast(view))
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
      }
      walk(root)
      return out
    }

    fun texts(root: View): List<String> =
      all<TextView>(root).filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    /**
     * Delivers what a finished screen set as its result to the screen that started it for one.
     */
    fun returnResult(parent: Activity, child: Activity) {
      val shadow = shadowOf(child)
      shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
    }
  }
}
