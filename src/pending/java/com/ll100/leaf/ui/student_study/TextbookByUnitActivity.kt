/*
 * Shows a textbook's coursewares grouped into tabs, one tab per unit module. loadUnits first
 * requests the unit modules, then the answer sheets and coursewares, and stores all three lists.
 * setupPages matches each courseware's tags against the tags of each module's units and builds a
 * map from unit id to coursewares. Modules with no matching courseware are dropped, and the rest
 * go to a UnitPagerAdapter. currentPosition follows the selected page and is applied again after
 * every rebuild, so a refresh keeps the chosen tab.
 */
package com.ll100.leaf.ui.student_study

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.AnswerSheetClient
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.UnitModulesRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import f.b

@c.k.a.a_2(R.layout.activity_study_unit)
class TextbookByUnitActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener
{
  // Each page receives the shared answer sheet map, but only the courseware lists belonging to its
  // own module's units.
  inner class UnitPagerAdapter(
    fm: FragmentManager,
    private val unitModules: List<UnitModule>,
    private val answerSheetMapping: Map<Long, AnswerSheet>,
    private val coursewaresMapping: Map<Long, ArrayList<Courseware>>,
    textbook: Textbook) : androidx.fragment.app.o(fm) {

    fun openCourseware(courseware: Courseware) {
      // answerSheetMapping is keyed by testPaperId and is looked up here with the courseware id.
      startCourseware(courseware, schoolbook(), answerSheetMapping[courseware.id], null)
    }

    override fun getCount(): Int {
      return unitModules.count()
    }

    override fun getItem(position: Int): Fragment {
      // For example, a module with units 3 and 4 and mapping keys 3, 4 and 9 gives this page the
      // entries for 3 and 4.
      val unitIds =unitModules[position].units.map { it.id }
      // LinkedHashMap keeps the insertion order, which follows the iteration order of
      // coursewaresMapping.
      val currentMapping = LinkedHashMap<Long, ArrayList<Courseware>>()
      coursewaresMapping.forEach {
        if (unitIds.contains(it.key)) {
          currentMapping[it.key] = it.value
        }
      }
      // Passing openCourseware lets the fragment start a courseware through this activity.
      return UnitRecyclerFragment.newInstance(unitModules[position], answerSheetMapping, currentMapping, ::openCourseware)
    }

    override fun getPageTitle(position: Int): CharSequence {
      return unitModules[position].name
    }
  }

  val viewPager: ViewPager by b(R.id.text_viewpager)
  val tabLayout: TabLayout by b(R.id.text_tab_layout)
  var currentPosition: Int = 0

  var unitModules: ArrayList<UnitModule> = ArrayList()
  var coursewares: ArrayList<Courseware> = ArrayList()

  override fun onRefresh() {
    loadUnits()
  }

  fun setupPages() {
    val answerSheetMapping = answerSheets().associateBy { it.testPaperId }
    // When lookupBy is "unit_text", the finished count is not set here and keeps whatever value
    // the header already has.
    if (textbook().lookupBy != "unit_text") {
      progressHeader().setFinishedCount(answerSheetMapping.size)
    }
    progressHeader().setTotalCount(coursewares.size)

    // This map is shared by all modules and keyed by unit id.
    val coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()

    val fiterUnitModules = ArrayList<UnitModule>()
    unitModules.forEach { unitModule ->
      var found = false
      // Holds one (tag, unit id) pair for every tag of every unit in this module.
      val tagUnitPairs = ArrayList<Pair<String,Long>>()

      unitModule.units.forEach { unit ->
        unit.tagList
          .forEach {
            tagUnitPairs.add(it to unit.id)
          }
      }

      // A tag may belong to several units of the module
      val tagIdsMapping = tagUnitPairs.groupBy({ it.first }, { it.second })

      // For example, if unit 1 has tags a and b and unit 2 has tag b, a courseware tagged only b
      // is added to both unit 1 and unit 2.
      coursewares.forEach { courseware ->
        courseware.tagList.forEach { tag ->
          tagIdsMapping[tag]?.forEach { unitId ->
            coursewaresMapping.getOrPut(unitId, { ArrayList() }).add(courseware)
            found = true
          }
        }
      }

      if (found) {
        // A module whose unit tags match no courseware gets no tab.
        fiterUnitModules.add(unitModule)
      }
    }

    viewPager.a(object: ViewPager.OnPageChangeListener {
      override fun onPageSelected(position: Int) {
        // The recorded position is reapplied at the end of the next setupPages.
        currentPosition = position
      }

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

      }

      override fun onPageScrollStateChanged(state: Int) {

      }
    })

    tabLayout.setupWithViewPager(viewPager)
    // A new adapter is built on every load from the freshly built maps.
    viewPager.adapter = UnitPagerAdapter(supportFragmentManager, fiterUnitModules, answerSheetMapping, coursewaresMapping, textbook())
    viewPager.adapter?.notifyDataSetChanged()
    // If the new list has fewer pages, ViewPager clamps the item to the last page.
    viewPager.currentItem = currentPosition
  }

  fun fetchAnswerSheets(): d.a.e_2<ArrayList<AnswerSheet>> {
    val client = AnswerSheetClient()
    client.prepare()
    client.setSchoolbook(schoolbook())
    client.setTextbook(textbook())
    client.setIncludeAll(true)
    return execute(client)
  }

  fun fetchCoursewares(): d.a.e_2<ArrayList<Courseware>> {
    val request = CoursewaresRequest()
    request.prepare()
    request.setSchoolbook(schoolbook())
    request.setTextbook(textbook())
    return execute(request)
  }

  fun loadUnits(): Unit {
    // The function passed here receives the unit modules, stores them, and only then requests the
    // answer sheets and coursewares.
    fetchUnitModules().b(d.a.p.h_2<ArrayList<UnitModule>, d.a.e_2<Any>> {
      unitModules = it
      d.a.e_2.a(fetchAnswerSheets(), fetchCoursewares(), d.a.p.b_2<ArrayList<AnswerSheet>, ArrayList<Courseware>, Any> { answerSheets, coursewares ->
        setAnswerSheets(answerSheets)
        this.coursewares = coursewares
        "OK"
      })
    })
    .a(d.a.n.c.a_2.a())
    .a(d.a.p.a_2 { refreshLayout().isRefreshing = false })
    .a({ setupPages() }, { e -> handleError(e) })
  }

  fun fetchUnitModules(): d.a.e_2<ArrayList<UnitModule>> {
    val request = UnitModulesRequest()
    // Unit modules are requested by schoolbook alone, without the textbook.
    request.prepare()
    request.setSchoolbook(schoolbook())
    return execute(request)
  }

  override fun initViews(bundle: Bundle?) {
    super.initViews(bundle)
    setThemeColor(ContextCompat.a(this, R.color.white))

    refreshLayout().setOnRefreshListener(this)
    // Same deferred start as in the courseware list: show the spinner, then load directly.
    refreshLayout().post(Runnable { refreshLayout().isRefreshing = true; onRefresh() })
  }
}
