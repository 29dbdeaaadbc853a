package com.ll100.leaf

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ExploreHomeTest {
  private val driver = AppDriver().start()

  @After
  fun stop() = driver.stop()

  fun texts(view: View): List<String> {
    val out = ArrayList<String>()
    fun walk(v: View) {
      if (v.visibility != View.VISIBLE) return
      if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
      if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(view)
    return out
  }

  @Test
  fun explore() {
    driver.launch()
    driver.type(R.id.session_edittext_username, "student")
    driver.type(R.id.session_edittext_password, "student123")
    driver.tap(R.id.session_button_login)
    driver.tap(R.id.student_homework)
    val main = driver.current as StudentMainActivity
    val container = main.supportFragmentManager.fragments.first { it is HomeworkContainerFragment } as HomeworkContainerFragment
    for (i in 0 until 3) {
      container.tabLayout.getTabAt(i)!!.select()
      driver.settle()
      val list = container.recycleAdapter.fragments[i]
      println("=== TAB $i ${container.tabLayout.getTabAt(i)!!.text}: " + list.workathonerInfos.size + " / children " + list.recyclerView.childCount)
      println(texts(list.recyclerView).joinToString(" | "))
    }
    driver.tap(R.id.subject_filter)
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    println("=== popup " + (0 until popup.menu.size()).map { popup.menu.getItem(it).title })
    popup.menu.performIdentifierAction(2, 0)
    driver.settle()
    val list = container.recycleAdapter.fragments[2]
    println("=== filtered: " + texts(list.recyclerView).joinToString(" | "))
    popup.menu.performIdentifierAction(0, 0)
    driver.settle()
    println("=== unfiltered: " + texts(list.recyclerView).joinToString(" | "))
    // tap a homework
    val card = list.recyclerView.getChildAt(0)
    val inner = card.findViewById<RecyclerView>(R.id.workathon_card_list_view)
    inner!!.getChildAt(0).performClick()
    driver.follow()
    println("=== OPENED\n" + driver.describe())
    println("=== LOG\n" + driver.server.requestLog.joinToString("\n"))
  }
}
