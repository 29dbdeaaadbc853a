/*
 * Signs a student in on the me tab and walks the membership, order, class, notice, student and
 * teacher screens. The checks read the in-memory server data that the driver seeds. The second
 * test edits that data in place, before sign-in and again before a manual refresh, to show how the
 * VIP block follows the school's setting and the user's subscriptions.
 */
package com.ll100.leaf

import android.view.View
import com.google.gson.JsonArray
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.ui.common.school.ClazzActivity
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.ui.common.school.TeacherListActivity
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.MemberInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A student's membership and classes, from the "me" tab.
 */
@RunWith(RobolectricTestRunner::class)
class StudentClassesTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  /**
   * isShown is true only if the view and all its ancestors are visible, so a view hidden through a
   * parent also counts as not shown.
   */
  private fun shown(id: Int) = driver.view<View>(id).isShown

  @Test
  fun aStudentSeesTheirMembershipOrdersAndClass() {
    screens.signIn("student", "student123", R.id.student_me)
    assertTrue(screens.shows("英语会员"))
    assertTrue(screens.tap(R.id.member_detail_button) is MemberInfoActivity)
    assertTrue(screens.shows("英语会员 (一年)"))
    assertTrue(screens.shows("已完成"))
    // An order not paid yet is left out.
    assertFalse(screens.shows("语文会员 (一年)"))
    // Goes back to the me tab so the class row can be tapped.
    screens.back()

    assertTrue(screens.tapText("实验中学 七年级1班") is ClazzActivity)
    assertEquals("七年级1班", screens.text(R.id.toolbar_title))
    assertTrue(screens.shows("周五英语听写"))
    // Expired notices are not listed; only teachers publish.
    assertFalse(screens.shows("期中考试安排"))
    assertFalse(shown(R.id.clazz_detail_create_notice_layout))

    assertTrue(screens.tap(R.id.teacher_clazz_detail_clazz_item_students) is StudentListActivity)
    assertTrue(screens.shows("李明"))
    // The toolbar menu stays hidden for a student on the student list.
    assertFalse(shown(R.id.toolbar_menu))
    screens.back()
    assertTrue(screens.tap(R.id.teacher_clazz_detail_clazz_item_teachers) is TeacherListActivity)
    assertTrue(screens.shows("王老师"))
  }

  @Test
  fun theVipBlockIsShownOnlyWhereTheSchoolAllowsPersonalPurchase() {
    // Changed before sign-in so the first load already sees the flag off.
    val school = driver.server.data.find("schools", 201)!!
    school.addProperty("allow_personal_purchase", false)
    screens.signIn("student", "student123", R.id.student_me)
    assertFalse(shown(R.id.student_vip_info_layout))

    // The school allows it again and the membership has ended; the tab is pulled to refresh.
    school.addProperty("allow_personal_purchase", true)
    // An empty subscriptions array stands for a membership that has ended.
    driver.server.data.find("users", 1001)!!.add("subscriptions", JsonArray())
    (driver.current as StudentMainActivity).supportFragmentManager.fragments.filterIsInstance<MainContainerFragment>().single().onRefresh()
    screens.follow()
    assertTrue(shown(R.id.student_vip_info_layout))
    assertTrue(shown(R.id.student_container_without_subscriptions_layout))
    // With no subscriptions, the empty layout shows instead of the membership list.
    assertFalse(shown(R.id.member_ship_recycle))
    assertFalse(screens.shows("英语会员"))
  }
}
