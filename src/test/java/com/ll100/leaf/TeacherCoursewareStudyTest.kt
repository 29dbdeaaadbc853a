package com.ll100.leaf

import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.JsBridgeView
import com.ll100.leaf.ui.teacher_taught.ListenTextActivity
import com.ll100.leaf.ui.teacher_taught.ReferenceActivity
import com.ll100.leaf.ui.teacher_taught.TextbookByGroupingActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Issue 13: from the study tab a teacher previews the listening and reading coursewares of a
 * textbook grouped by kind, and starts publishing one to a class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBridgePage::class])
class TeacherCoursewareStudyTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /** The tab of the pager showing the name (its text view sits in the tab's view). */
  private fun tab(name: String): View = screens.textView(name)!!.parent as View

  private fun page(id: Int): ShadowBridgePage = ShadowBridgePage.of(driver.view<JsBridgeView>(id).webView)

  @Test
  fun aTeacherPreviewsTheCoursewaresOfAGroupedTextbookAndPublishesOne() {
    screens.signIn("teacher", "teacher123", R.id.teacher_study)
    // The textbook grouped for teachers shows under its group.
    screens.until { screens.shows("七年级听说训练") }
    assertTrue(screens.shows("听说"))
    assertTrue(screens.tapText("七年级听说训练") is TextbookByGroupingActivity)
    screens.until { screens.shows("Unit 1 听力练习") }
    assertTrue(listOf("听力", "阅读").all { screens.shows(it) })

    assertTrue(screens.tapText("Unit 1 听力练习") is ListenTextActivity)
    screens.until { page(R.id.homework_listen_text_bridge_view).text == "My name is Gina. Nice to meet you." }
    screens.back()

    screens.tap(tab("阅读"))
    assertTrue(screens.tapText("Unit 1 课文阅读") is ReferenceActivity)
    screens.until { page(R.id.study_reference_webView).text == "Gina's friends Gina has two friends, Tom and Jenny." }
    assertTrue(screens.tap(R.id.homework_redo_button) is ClazzListActivity)
  }
}
