/*
 * Drives the teacher's homework publishing flow end to end under Robolectric through AppDriver and
 * ScreenStack, then checks both what the screens show and the records left in the driver's server
 * data. JUnit builds a new instance for each test, so each test starts its own driver from the
 * field initializer and stops it in the @After method. openCoursewarePicker holds the sign-in,
 * class choice and automatic picker launch shared by the first two tests, while the group test
 * takes its own path from the class list. The asserted results of tap, back and follow check which
 * activity is on top after each step.
 */
package com.ll100.leaf

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.teacher_workout.GroupCreateActivity
import com.ll100.leaf.ui.teacher_workout.GroupMainActivity
import com.ll100.leaf.ui.teacher_workout.PublishCoursewareContainerActivity
import com.ll100.leaf.ui.teacher_workout.PublishMainActivity
import com.ll100.leaf.ui.teacher_workout.PublishSuccessDialog
import com.ll100.leaf.ui.teacher_workout.PublishTextbookUnitActivity
import com.ll100.leaf.ui.teacher_workout.StudentWorkathonGroupFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A teacher publishes homework from the homework tab: a class, coursewares of a unit, a
 * due date.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PublishHomeworkTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * From the homework tab's "布置", with 七年级1班 chosen; the publish screen opens the courseware
   * picker by itself a moment later, as nothing is chosen yet.
   */
  private fun openCoursewarePicker(): PublishCoursewareContainerActivity {
    screens.signIn("teacher", "teacher123", R.id.teacher_homework)
    assertTrue(screens.tap(R.id.publish_text_view) is ClazzListActivity)
    // The class list fills in after loading, so until waits for the class name before it is
    // tapped.
    screens.until { screens.shows("七年级1班") }
    screens.tapText("七年级1班")
    assertTrue(screens.tap(R.id.clazz_selected_button) is PublishMainActivity)
    // Idling the main looper for a second lets the publish screen's delayed launch run, so follow
    // then finds the picker on top instead of PublishMainActivity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(screens.follow() is PublishCoursewareContainerActivity)
    return driver.current as PublishCoursewareContainerActivity
  }

  @Test
  fun aTeacherPublishesTwoCoursewaresOfAUnitToAClassAndTheHomeworkIsListed() {
    openCoursewarePicker()
    screens.until { screens.shows("人教版同步练习") }
    assertTrue(screens.tapText("人教版同步练习") is PublishTextbookUnitActivity)
    screens.until { screens.shows("Unit 1 Section A 1b 听力") }
    // Both entries are tapped, so the container's count reads 已选择 2 项 after going back.
    screens.tapText("Unit 1 单元测试 - 王老师")
    screens.tapText("Unit 1 Section A 1b 听力")
    assertTrue(screens.back() is PublishCoursewareContainerActivity)
    assertEquals("已选择 2 项", screens.text(R.id.courseware_detail_text))
    // The module picked is where the picker opens next time.
    screens.tap(R.id.module_select_section)
    // The button is found by its text among every Button under the dialog window; single fails if
    // none or more than one matches.
    screens.tap(screens.all<Button>(screens.dialog().window!!.decorView).single { it.text == "确定" })
    // The module label is kept so the reopened picker can be checked to show the same module.
    val module = screens.text(R.id.filter_module)
    assertTrue(screens.tap(R.id.courseware_selected_button) is PublishMainActivity)
    assertTrue(screens.tap(R.id.teacher_publish_add_text) is PublishCoursewareContainerActivity)
    // until, because the reopened picker sets the filter label only after it loads.
    screens.until { screens.text(R.id.filter_module) == module }

    assertTrue(screens.tap(R.id.courseware_selected_button) is PublishMainActivity)
    assertTrue(screens.shows("(人教版同步练习)Unit 1 单元测试"))
    assertTrue(screens.shows("(人教版同步练习)Unit 1 Section A 1b 听力"))
    // The two leading spaces belong to the expected text.
    assertEquals("  七年级1班(3人)", screens.text(R.id.teacher_workathon_preview_student_item_number))
    screens.tap(R.id.teacher_workathon_preview_deadline_item)
    (screens.dialog() as AlertDialog).listView.performItemClick(null, 0, 0)
    screens.follow()
    screens.tap(R.id.publish_button)
    // Publishing completes asynchronously, so the test waits for a showing PublishSuccessDialog;
    // last then takes the newest one.
    screens.until { ShadowDialog.getShownDialogs().any { it is PublishSuccessDialog && it.isShowing } }
    val success = ShadowDialog.getShownDialogs().last { it is PublishSuccessDialog } as PublishSuccessDialog
    assertEquals("已选择 1 个班级 共 3 个学生", success.studentNumberTextView.text.toString())

    // The newest workathon is the one just published: its class id, its homeworks' courseware ids
    // in the order stored, and one workathoner per student of the three-student class are checked.
    val workathon = driver.server.data.records("workathons").last()
    assertEquals(301L, workathon.get("_clazz_id").asLong)
    assertEquals(listOf(8801L, 8804L), driver.server.data.where("homeworks", "workathon_id", workathon.get("id").asLong).map { it.get("courseware_id").asLong })
    assertEquals(3, driver.server.data.where("workathoners", "workathon_id", workathon.get("id").asLong).size)

    // Confirming returns to the teacher main screen, where the published courseware is listed.
    success.confirmButton.performClick()
    assertTrue(screens.follow() is TeacherMainActivity)
    screens.until { screens.shows("Unit 1 Section A 1b 听力") }
  }

  @Test
  fun withNothingChosenThePublishScreenRefusesAndSendsNothing() {
    openCoursewarePicker()
    // Back from the picker with nothing chosen: it closes without asking.
    assertTrue(screens.back() is PublishMainActivity)
    screens.tap(R.id.publish_button)
    assertEquals(View.VISIBLE, driver.view<View>(R.id.estimate_time_error_text).visibility)
    assertEquals("尚未选择", screens.text(R.id.estimate_time_error_text))
    assertEquals("尚未设置", screens.text(R.id.deadline_at_error_text))
    // startsWith matches the endpoint whatever follows the path, so any batch publish request
    // fails the check.
    assertFalse(driver.server.requestLog.any { it.startsWith("POST /v3/teachers/batch_workathons") })
  }

  @Test
  fun aGroupCreatedHoldsTheStudentsChosenAndPublishingTakesThem() {
    screens.signIn("teacher", "teacher123", R.id.teacher_homework)
    assertTrue(screens.tap(R.id.publish_text_view) is ClazzListActivity)
    // The class row's counter reads 0 / 3 before any student is chosen; tapping it opens the group
    // screen.
    screens.until { screens.shows("0 / 3") }
    val groups = screens.tapText("0 / 3") as GroupMainActivity
    screens.until { screens.shows("陈静") }
    assertTrue(screens.tapText("新建分组") is GroupCreateActivity)
    screens.until { screens.shows("陈静") }
    // Every student starts chosen; 陈静 is left out.
    screens.tapText("陈静")
    driver.type(R.id.new_group_name_et, "听写小组")
    assertTrue(screens.tap(R.id.clazz_selected_button) is GroupMainActivity)
    // single fails unless exactly one group exists, so the server data must start with none.
    val group = driver.server.data.records("groups").single()
    assertEquals("听写小组", group.get("name").asString)
    assertEquals(listOf(601L, 602L), group.getAsJsonArray("_studentship_ids").map { it.asLong })

    // The group page is then found by its group name rather than by tab or fragment position.
    groups.tabLayout.getTabAt(1)!!.select()
    screens.follow()
    val page = groups.supportFragmentManager.fragments.filterIsInstance<StudentWorkathonGroupFragment>().single { it.group.name == "听写小组" }
    assertEquals(listOf("李明", "张华"), page.group.studentships.map { it.student.name })
    screens.tap(page.selectAllStudentsButton)
    assertEquals("共选择 2 人", screens.text(R.id.teachership_detail_text))
    assertTrue(screens.tap(R.id.clazz_selected_button) is ClazzListActivity)
    assertEquals("共 2 个学生", screens.text(R.id.homework_redo_text))
    // Choosing the group's two students makes the class list count 2 of the 3 as chosen.
    assertEquals("2 / 3", screens.text(R.id.selected_count_text))
  }
}
