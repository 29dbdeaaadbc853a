package com.ll100.leaf

import android.view.View
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.teacher_cart.CartAddListActivity
import com.ll100.leaf.ui.teacher_cart.CartFromTextbookFragment
import com.ll100.leaf.ui.teacher_cart.CartListByGradeFragment
import com.ll100.leaf.ui.teacher_cart.CartQuestionListActivity
import com.ll100.leaf.ui.teacher_cart.CartSelectGradeActivity
import com.ll100.leaf.ui.teacher_cart.CartSelectSubjectActivity
import com.ll100.leaf.ui.teacher_cart.CartSimilarActivity
import com.ll100.leaf.ui.teacher_cart.KnowledgeCartFragment
import com.ll100.leaf.ui.teacher_cart.KnowledgeSelectActivity
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import com.ll100.leaf.ui.teacher_cart.TextbookSelectActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.teacher_workout.PublishMainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The question cart's other sources (a knowledge point, a workbook's courseware, similar
 * questions), its grade and subject pickers, and the menu of a test paper's row.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class TeacherCartSourcesTest {
  private val driver = AppDriver().start()
  private val screens = ScreenStack(driver)

  @After
  fun stop() = driver.stop()

  private fun signIn(): FragmentActivity {
    // The cart's questions belong to its own schoolbook: the teachership uses it here.
    driver.server.data.where("teachership_schoolbooks", "teachership_id", 401L).forEach { it.addProperty("schoolbook_id", 601) }
    return screens.signIn("teacher", "teacher123", R.id.teacher_cart) as FragmentActivity
  }

  private fun cartTab(main: FragmentActivity) = main.supportFragmentManager.fragments.filterIsInstance<TeacherCartFragment>().first()

  private fun row(list: RecyclerView, index: Int): View = list.findViewHolderForAdapterPosition(index)!!.itemView

  /**
   * The row of a list that shows this text.
   */
  private fun rowOf(text: String): View {
    var view: View = screens.textView(text) ?: throw AssertionError("no \"$text\" on " + driver.describe())
    while (view.parent !is RecyclerView) view = view.parent as View
    return view
  }

  private fun cart(): List<Long> = driver.app.session.selectedCartQuestionIds.get().orEmpty()

  private fun pickInDialog(position: Int) {
    val list = (screens.dialog() as androidx.appcompat.app.AlertDialog).listView as ListView
    list.performItemClick(list, position, position.toLong())
    screens.follow()
  }

  @Test
  fun aTeacherFillsTheCartFromAKnowledgePointAWorkbookAndSimilarQuestions() {
    signIn()
    val cartList = screens.tap(R.id.teacher_cart_publish_float) as CartQuestionListActivity
    val add = screens.tap(R.id.toolbar_menu) as CartAddListActivity

    // By knowledge point: a point brings the questions of the points below it.
    assertTrue(screens.tapText("选择知识点") is KnowledgeSelectActivity)
    assertTrue(screens.shows("代词") && screens.shows("交际用语"))
    screens.tap(rowOf("交际用语").findViewById<View>(R.id.check)!!)
    assertTrue(screens.tap(R.id.toolbar_menu) === add)
    val byKnowledge = add.pagerAdapter.getItem(0) as KnowledgeCartFragment
    screens.until { byKnowledge.cartAddFilterRecycleAdapter.data.size == 2 }
    assertEquals("交际用语", byKnowledge.filterTextView.text.toString())
    for (i in 0 until 2) screens.tap(row(byKnowledge.recyclerView, i).findViewById<View>(R.id.errorbag_selected_icon)!!)
    assertEquals(listOf(5002L, 5004L), cart())

    // By workbook: its group, the workbook, then one of its coursewares.
    screens.tap(add.tabLayout.getTabAt(2)!!.view)
    assertTrue(screens.tapText("选择辅导书") is TextbookSelectActivity)
    screens.until { screens.shows("拓展") }
    screens.tap(rowOf("拓展").findViewById<View>(R.id.indicator)!!)
    screens.tap(rowOf("人教版七年级上册同步练习册").findViewById<View>(R.id.indicator)!!)
    screens.tap(rowOf("Unit 1 Section B 课时练习").findViewById<View>(R.id.check)!!)
    assertTrue(screens.tap(R.id.toolbar_menu) === add)
    val byWorkbook = add.pagerAdapter.getItem(2) as CartFromTextbookFragment
    screens.until { byWorkbook.cartAddFilterRecycleAdapter.data.size == 2 }
    assertEquals("Unit 1 Section B 课时练习", byWorkbook.filterTextView.text.toString())
    // 5004 is in the cart already; 5005 joins it.
    screens.tap(row(byWorkbook.recyclerView, 1).findViewById<View>(R.id.errorbag_selected_icon)!!)
    assertEquals(listOf(5002L, 5004L, 5005L), cart())

    assertTrue(screens.back() === cartList)
    screens.until { screens.shows("共3题") }

    // A similar question (one of the same knowledge point, not in the cart) takes the third's place.
    screens.tap(row(cartList.recyclerView, 2).findViewById<View>(R.id.more_event)!!)
    assertTrue(screens.pickMenu("相似题") is CartSimilarActivity)
    screens.until { screens.shows("第1题") }
    assertFalse(screens.shows("第2题"))
    screens.tap(R.id.errorbag_selected_icon)
    pickInDialog(1)
    assertTrue(driver.current === cartList)
    assertEquals(listOf(5002L, 5004L, 5001L), cart())
    screens.until { screens.shows("共3题") && driver.visibleTexts().any { it.contains("What's your name?") } }

    // The question it replaced is similar to the new one: added this time, beside it.
    screens.tap(row(cartList.recyclerView, 2).findViewById<View>(R.id.more_event)!!)
    screens.pickMenu("相似题")
    screens.until { screens.shows("第1题") }
    screens.tap(R.id.errorbag_selected_icon)
    pickInDialog(0)
    assertEquals(listOf(5002L, 5004L, 5001L, 5005L), cart())
    screens.until { screens.shows("共4题") }

    // With all of its kind in the cart, no similar question is left to offer.
    screens.tap(row(cartList.recyclerView, 3).findViewById<View>(R.id.more_event)!!)
    screens.pickMenu("相似题")
    screens.until { screens.shows("没有相似题") }
  }

  /**
   * Questions of the point 交际用语 like 5002, in the order given; those with a suite id are that
   * suite's.
   */
  private fun addQuestions(ids: Iterable<Long>, suiteId: Long? = null) {
    val box = driver.server.data.find("question_boxes", 5002)!!
    for (id in ids) driver.server.data.insert("question_boxes", box.deepCopy().apply {
      addProperty("id", id); addProperty("row_id", id.toString())
      getAsJsonObject("question").apply { addProperty("id", id); addProperty("suite_id", suiteId) }
    })
  }

  /**
   * Opens the cart's question sources with the questions of the points checked, on their tab.
   */
  private fun byKnowledge(vararg points: String): KnowledgeCartFragment {
    signIn()
    screens.tap(R.id.teacher_cart_publish_float)
    val add = screens.tap(R.id.toolbar_menu) as CartAddListActivity
    screens.tapText("选择知识点")
    for (point in points) screens.tap(rowOf(point).findViewById<View>(R.id.check)!!)
    screens.tap(R.id.toolbar_menu)
    return add.pagerAdapter.getItem(0) as KnowledgeCartFragment
  }

  @Test
  fun aSecondPageOfAKnowledgePointsQuestionsFollowsTheFirst() {
    // Ten more questions of the point: a page of ten, then a page of two.
    addQuestions(5101L..5110L)
    val byKnowledge = byKnowledge("交际用语")
    screens.until { byKnowledge.cartAddFilterRecycleAdapter.data.size >= 10 }
    byKnowledge.recyclerView.scrollToPosition(10)
    screens.until { byKnowledge.cartAddFilterRecycleAdapter.data.size >= 12 }
    assertEquals(listOf(5002L, 5004L) + (5101L..5110L), byKnowledge.cartAddFilterRecycleAdapter.data.map { it.questions.single().id })
  }

  @Test
  fun aSuiteIsOneEntryHoweverManyOfItsQuestionsThePagesBring() {
    // Two of the suite's three questions end the first page of ten; its third begins the second.
    val question = driver.server.data.find("question_boxes", 5002)!!.getAsJsonObject("question")
    driver.server.data.insert("suite_boxes", driver.server.gson.fromJson("""{"id": 9001,
      "suite": {"id": 9001, "media_type": "none", "type": "normal", "formatted_content": [{"node": "p", "children": [{"node": "span", "content": "Read and answer."}]}]},
      "interpretation": {"question_details": [{"question_id": 5201}, {"question_id": 5202}, {"question_id": 5203}]}}""", JsonObject::class.java).apply {
      add("questions", JsonArray().apply {
        for (id in 5201L..5203L) add(question.deepCopy().apply { addProperty("id", id); addProperty("suite_id", 9001) })
      })
    })
    addQuestions(5101L..5106L)
    addQuestions(5201L..5202L, suiteId = 9001)
    addQuestions(listOf(5203L), suiteId = 9001)
    addQuestions(listOf(5107L))
    val byKnowledge = byKnowledge("交际用语")
    val entries = byKnowledge.cartAddFilterRecycleAdapter.data
    screens.until { entries.size >= 9 }
    byKnowledge.recyclerView.scrollToPosition(9)
    screens.until { entries.size >= 10 }
    assertEquals(listOf(5002L, 5004L) + (5101L..5106L) + listOf(9001L, 5107L), entries.map { it.testPaper?.id ?: it.questions.single().id })
    assertEquals(listOf(5201L, 5202L, 5203L), entries[8].questions.map { it.id })
  }

  @Test
  fun aListAskedBeforeTheFilterChangedDoesNotReplaceTheNewOne() {
    val byKnowledge = byKnowledge("交际用语")
    screens.until { byKnowledge.cartAddFilterRecycleAdapter.data.size == 2 }
    // The teacher pulls the list down, and its answer is held back until she has chosen 代词.
    val held = ArrayList<Runnable>()
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { held.add(it) } }
    try {
      byKnowledge.onRefresh()
    } finally {
      RxJavaPlugins.setIoSchedulerHandler(null)
    }
    screens.tapText("交际用语")
    screens.tap(rowOf("交际用语").findViewById<View>(R.id.check)!!)
    screens.tap(rowOf("代词").findViewById<View>(R.id.check)!!)
    screens.tap(R.id.toolbar_menu)
    val ids = { byKnowledge.cartAddFilterRecycleAdapter.data.map { it.questions.single().id } }
    screens.until { ids() == listOf(5001L, 5003L, 5005L) }
    held.forEach { it.run() }
    screens.follow()
    assertEquals(listOf(5001L, 5003L, 5005L), ids())
  }

  @Test
  fun theWorkbookPickerKeepsTheCoursewareOfACollapsedGroup() {
    signIn()
    screens.tap(R.id.teacher_cart_publish_float)
    val add = screens.tap(R.id.toolbar_menu) as CartAddListActivity
    screens.tap(add.tabLayout.getTabAt(2)!!.view)
    screens.tapText("选择辅导书")
    screens.until { screens.shows("拓展") }
    screens.tap(rowOf("拓展").findViewById<View>(R.id.indicator)!!)
    screens.tap(rowOf("人教版七年级上册同步练习册").findViewById<View>(R.id.indicator)!!)
    screens.tap(rowOf("Unit 1 Section B 课时练习").findViewById<View>(R.id.check)!!)
    screens.tap(R.id.toolbar_menu)
    val byWorkbook = add.pagerAdapter.getItem(2) as CartFromTextbookFragment
    screens.until { byWorkbook.filterTextView.text.toString() == "Unit 1 Section B 课时练习" }

    // Opened again, its group starts collapsed; confirmed as it is, the courseware stays.
    assertTrue(screens.tap(byWorkbook.filterLayout) is TextbookSelectActivity)
    screens.until { screens.shows("拓展") }
    assertTrue(screens.tap(R.id.toolbar_menu) === add)
    assertEquals("Unit 1 Section B 课时练习", byWorkbook.filterTextView.text.toString())
  }

  @Test
  fun aTeacherPicksGradeAndSubjectAndSharesAndDeletesHerPaperFromItsMenu() {
    val mine = driver.server.data.find("coursewares", 901)!!.deepCopy().apply {
      remove("id")
      addProperty("token", "tp-mine")
      addProperty("name", "Unit 1 句型练习")
      addProperty("shared", false)
      addProperty("creator_id", 1002)
      addProperty("creator_name", "王老师")
    }
    driver.server.data.insert("coursewares", mine)
    // The teacher also teaches Chinese in her class.
    driver.server.data.insert("teacherships", JsonObject().apply {
      addProperty("teacher_id", 1002); addProperty("clazz_id", 301); addProperty("subject_id", 12)
    })
    val main = signIn()
    val tab = cartTab(main)
    val my = tab.pagerAdapter.getItem(0) as CartListByGradeFragment
    screens.until { my.cartAdapter.data.size == 1 }

    // Her own paper: shared, then deleted, each after a question.
    screens.tap(row(my.recyclerView, 0).findViewById<View>(R.id.more_event)!!)
    assertEquals(listOf("公开组题", "布置", "删除"), screens.menuTitles())
    screens.pickMenu("公开组题")
    screens.confirm()
    assertTrue(driver.server.data.find("coursewares", mine.get("id").asLong)!!.get("shared").asBoolean)
    screens.tap(row(my.recyclerView, 0).findViewById<View>(R.id.more_event)!!)
    assertEquals("取消公开组题", screens.menuTitles()[0])
    screens.pickMenu("删除")
    screens.confirm()
    screens.until { my.cartAdapter.data.isEmpty() }
    assertEquals(null, driver.server.data.find("coursewares", mine.get("id").asLong))

    // Another teacher's paper can only be given as homework.
    screens.tap(tab.tabLayout.getTabAt(1)!!.view)
    val school = tab.pagerAdapter.getItem(1) as CartListByGradeFragment
    screens.until { school.cartAdapter.data.map { it.name } == listOf("Unit 1 课堂小测") }
    screens.tap(row(school.recyclerView, 0).findViewById<View>(R.id.more_event)!!)
    assertEquals(listOf("布置"), screens.menuTitles())
    // Given as homework: the class picked, the publishing page holds the paper.
    assertTrue(screens.pickMenu("布置") is ClazzListActivity)
    screens.until { screens.shows("七年级1班") }
    screens.tap(rowOf("七年级1班").findViewById<View>(R.id.clazz_selected_section)!!)
    assertTrue(screens.tap(R.id.clazz_selected_button) is PublishMainActivity)
    screens.until { driver.visibleTexts().any { it.endsWith(")Unit 1 课堂小测") } }
    screens.back()
    screens.until { driver.current === main }

    // By grade: none for the eighth grade; all grades again from the picker's menu.
    assertTrue(screens.tap(school.filterLayout) is CartSelectGradeActivity)
    screens.until { screens.shows("八年级") }
    screens.tapText("八年级")
    screens.until { school.filterTextView.text.toString() == "八年级" && school.cartAdapter.data.isEmpty() }
    screens.tap(school.filterLayout)
    screens.until { screens.shows("七年级") }
    screens.tap(R.id.toolbar_menu)
    screens.until { school.filterTextView.text.toString() == "全部年级" && school.cartAdapter.data.size == 1 }

    // Another subject: its papers, none here.
    assertTrue(screens.tap(tab.toolbarMenu) is CartSelectSubjectActivity)
    screens.until { screens.shows("语文") }
    assertTrue(screens.shows("英语"))
    screens.tapText("语文")
    assertEquals("语文", tab.toolbarMenu.text.toString())
    val chinese = tab.pagerAdapter.getItem(1) as CartListByGradeFragment
    screens.until { chinese.isResumed && chinese.cartAdapter.data.isEmpty() }
  }
}
