/*
 * Shows a textbook's coursewares as one tab per unit module. A refresh first fetches the
 * schoolbook's unit modules, then fetches the textbook's progress records and coursewares in
 * parallel. setupViewPager runs on the main thread only after all three have arrived. Coursewares
 * are linked to units through shared tags, modules with no linked courseware are left out of the
 * tabs, and the header counts are updated. The selected tab index is kept across refreshes, so a
 * reload reopens the same tab when it still exists.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest2
import com.ll100.leaf.request.TextbookStatRequest
import com.ll100.leaf.request.UnitModuleRequest
import viewbinding.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@Version(R.layout.activity_study_unit)
class TextbookByUnitActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

  /**
   * Each page is one UnitGroup. textbook is taken as a parameter but not stored.
   */
  inner class UnitPagerAdapter(fm: FragmentManager, private val unitModules: List<UnitGroup>, private val statMapping: Map<Long, CoursewareProgress>, private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>, textbook: Textbook) : FragmentStatePagerAdapter(fm) {
    fun onCoursewareClicked(courseware: Courseware2) {
      openCourseware(courseware)
    }

    override fun getCount(): Int {
      return this.unitModules.size
    }

    override fun getItem(position: Int): Fragment {
      var unitIds = ArrayList<Long>()
      for (it in this.unitModules[position].units) {
        unitIds.add(it.id)
      }
      // Only the entries for this module's own units are passed on, because coursewaresMapping
      // holds the coursewares of every module.
      var coursewaresMappingOnModule = coursewaresMapping.filterKeys { unitIds.contains(it) }
      return TextbookByUnitFragment.create(this.unitModules[position], statMapping, coursewaresMappingOnModule) { onCoursewareClicked(it) }
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return this.unitModules[position].name
    }

  }

  /**
   * Written by the page-change listener and read back at the end of setupViewPager, so the
   * selection survives a rebuild of the adapter.
   */
  private var currentPosition: Int = 0

  private val viewPager: ViewPager by bindView(R.id.text_viewpager)
  private val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

  var unitModules = ArrayList<UnitGroup>()
  var coursewares = ArrayList<Courseware2>()

  fun fetchAnswerSheets(): Observable<ArrayList<CoursewareProgress>> {
    val params = TextbookStatRequest()
    params.setEndpoint()
    params.setTextbookId(textbook.id)
    return request(params)
  }

  fun fetchUnitModules(): Observable<ArrayList<UnitGroup>> {
    val params = UnitModuleRequest()
    params.setUnitModulesPath()
    params.setSchoolbookId(schoolbook3.id)
    return request(params)
  }

  override fun onRefresh() {
    loadData()
  }

  fun setCurrentPosition(position: Int) {
    this.currentPosition = position
  }

  override fun onSessionReady(bundle: Bundle?) {
    super.onSessionReady(bundle)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))

    swipeRefreshLayout.setOnRefreshListener(this)
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  fun setupViewPager() {
    var answerSheetMapping = statistics.associateBy { it.coursewareId }
    // For books looked up as "unit_text" the finished count is not set here.
    if (textbook.lookupBy != "unit_text") {
      // The finished count is the number of distinct courseware ids that have a progress record.
      textbookHeaderView.setFinishedCount(answerSheetMapping.size)
    }
    // The total counts every fetched courseware, including any whose tags match no unit.
    textbookHeaderView.setTotalCount(coursewares.size)
    val unitCoursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()
    var availableModules = ArrayList<UnitGroup>()
    this.unitModules.forEach { module ->
      var isModuleCoursewaresPresence: Boolean = false
      val units = module.units

      val unitTagAndId = units.map { unit ->
        unit.tagList.map { Pair(it, unit.id) }
      }.flatten()

      // This maps each tag to the ids of the units carrying it. For example, units 1 [a,b] and 2
      // [b] give a→[1] and b→[1,2].
      val unitTagsMapping = unitTagAndId.groupBy { it.first }.mapValues { it.value.map { it.second } }

      this.coursewares.forEach { courseware ->
        var unitIds = courseware.tagList.map { unitTagsMapping[it] }.filterNotNull().flatten()
        for (unitId in unitIds) {
          // A courseware is added once for each tag-to-unit match. If two of its tags both point
          // to unit 1, it appears in unit 1's list twice.
          unitCoursewaresMapping.getOrPut(unitId) { ArrayList<Courseware2>() }.add(courseware)
          isModuleCoursewaresPresence = true
        }
      }

      if (isModuleCoursewaresPresence) {
        availableModules.add(module)
      }

    }


    // Keeps currentPosition in step with the page the user selects.
    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}

      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

      override fun onPageSelected(position: Int) {
        setCurrentPosition(position)
      }
    })
    this.tabLayout.setupWithViewPager(this.viewPager)
    this.viewPager.adapter = UnitPagerAdapter(supportFragmentManager, availableModules, answerSheetMapping, unitCoursewaresMapping, textbook)
    this.viewPager.adapter?.notifyDataSetChanged()
    // ViewPager clamps an out-of-range index, so if fewer modules remain after a refresh, the last
    // tab is shown.
    this.viewPager.currentItem = this.currentPosition
  }

  fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
    val params = CoursewareListRequest2()
    params.setCoursewaresPath()
    // The request is scoped by both the schoolbook id and the textbook id.
    params.addSchoolbookId(schoolbook3.id)
    params.setTextbookId(textbook.id)
    params.setLimit(400)
    return request(params)
  }

  fun loadData() {
    // flatMap delays the courseware and progress requests until the unit modules arrive.
    // unitModules is assigned before them, so setupViewPager sees all three together.
    fetchUnitModules().flatMap {
      unitModules = it
      Observable.zip(fetchAnswerSheets(), fetchCoursewares(), BiFunction<ArrayList<CoursewareProgress>, ArrayList<Courseware2>, String>
      { statByCoursewares, coursewares ->
        statistics = statByCoursewares
        this.coursewares = coursewares
        "OK"
      })
    }.observeOn(AndroidSchedulers.mainThread()).doFinally {
      swipeRefreshLayout.isRefreshing = false
    }.subscribe({
      setupViewPager()
    }, {
      showError(it)
    })
  }

}
