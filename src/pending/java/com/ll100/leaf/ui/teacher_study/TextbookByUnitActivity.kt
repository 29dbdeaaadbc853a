/*
 * Shows a teacher the coursewares of the current textbook and class on tabbed pages, one page per
 * unit module that matches at least one courseware. A refresh fetches the unit modules, and the
 * lambda that receives them sends the courseware and published-homework requests, storing all
 * three lists in fields. bindPages then matches coursewares to units by shared tags and hands the
 * resulting maps to UnitPagerAdapter. That adapter builds one UnitCoursewaresFragment per module.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.o
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.PublishedHomeworksRequest
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.UnitModulesRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.UnitModule
import d.a.e_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

@c.k.a.a_2(R.layout.activity_teacher_study_unit)
class TextbookByUnitActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    val viewPager by f.a_2.b<ViewPager>(this, R.id.text_viewpager)
    val tabLayout by f.a_2.b<TabLayout>(this, R.id.text_tab_layout)
    /**
     * Index of the page the user last selected, reapplied after each rebuild so a refresh stays on
     * the same tab.
     */
    var selectedPage = 0
    var unitModules = ArrayList<UnitModule>()
    var coursewares = ArrayList<Courseware>()
    var publishedHomeworks = ArrayList<Homework>()

    override fun onSetup(savedInstanceState: Bundle?) {
        super.onSetup(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post{
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        loadData()
    }

    private fun loadData() {
        // The courseware and homework requests are created inside the lambda that receives the
        // unit modules, so they are sent only after the modules arrive. bindPages reads all three
        // lists back from the fields.
        fetchUnitModules().b { value ->
            unitModules = value
            e_2.a(fetchCoursewares(), fetchPublishedHomeworks(), BiFunction<ArrayList<Courseware>, ArrayList<Homework>, String> { coursewares, publishedHomeworks ->
                this.coursewares = coursewares
                this.publishedHomeworks = publishedHomeworks

                "OK"
            })
        }.a(AndroidSchedulers.mainThread()).a(Action {
            swipeRefreshLayout.isRefreshing = false
        }).a(Consumer {
            bindPages()
        }, Consumer {
            handleError(it)
        })
    }

    fun bindPages() {
        val coursewareId__publishedHomeworks = publishedHomeworks.filter {
            coursewares.contains(it.courseware)
        }.groupBy { it.courseware.id }

        // The map is keyed by courseware id, so this counts distinct coursewares that have at
        // least one published homework.
        summaryView.setPublishedCoursewareCount(coursewareId__publishedHomeworks.size)
        summaryView.setCoursewareCount(coursewares.size)

        val unitId__coursewares = HashMap<Long, ArrayList<Courseware>>()
        val selectedUnitModules = ArrayList<UnitModule>()
        // A courseware belongs to every unit sharing one of its tags; only modules with a match get a page
        unitModules.forEach { unitModule ->
            var isWill = false
            // Collects (tag, unitId) pairs from every unit of this module and groups them by tag:
            // unit 1 tagged [a, b] and unit 2 tagged [b] give {a: [1], b: [1, 2]}.
            val tagIdPairs = unitModule.units.flatMap { unit ->
                unit.tagList.map { tag ->
                    Pair(tag, unit.id)
                }
            }
            val tagName__unitIds = tagIdPairs.groupBy({ it.first }, { it.second })

            // With that map, a courseware tagged [b] is added to the lists of units 1 and 2. A tag
            // found in no unit maps to null and is skipped.
            coursewares.forEach { courseware ->
                courseware.tagList.map { tagName__unitIds[it] }.forEach { unitIds ->
                    unitIds?.forEach { unitId ->
                        unitId__coursewares.getOrPut(unitId as Long, { ArrayList<Courseware>()}).add(courseware)
                        isWill = true
                    }
                }
            }
            if (isWill) {
                selectedUnitModules.add(unitModule)
            }
        }

        viewPager.a(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Only records the index, so the end of bindPages can restore it after the next
                // refresh.
                selectedPage = position
            }
        })

        tabLayout.setupWithViewPager(viewPager)
        // Page positions follow selectedUnitModules, not the full list of fetched modules, so
        // modules without matches get no tab.
        viewPager.adapter = UnitPagerAdapter(supportFragmentManager, selectedUnitModules, unitId__coursewares, coursewareId__publishedHomeworks)
        viewPager.adapter?.notifyDataSetChanged()
        // Reopens the page selected before the refresh, or page 0 on the first load.
        viewPager.currentItem = selectedPage
    }

    fun fetchCoursewares(): e_2<ArrayList<Courseware>> {
        return execute(CoursewaresRequest().also {
            it.prepare()
            it.withTextbook(textbook)
            it.withClazz(clazz)
        })
    }

    fun fetchPublishedHomeworks(): e_2<ArrayList<Homework>> {
        return execute(PublishedHomeworksRequest().also {
            it.prepare()
            it.withTeacher(teacher)
            it.withClazz(clazz)
            it.withPublished(true)
        })
    }

    fun fetchUnitModules(): e_2<ArrayList<UnitModule>> {
        return execute(UnitModulesRequest().also {
            it.prepare()
            it.withTextbook(textbook)
        })
    }

    inner class UnitPagerAdapter(
        fm: FragmentManager,
        private val unitModules: List<UnitModule>,
        private val coursewaresMapping: Map<Long, ArrayList<Courseware>>,
        private val homeworkMapping: Map<Long, List<Homework>>) : o(fm) {

        override fun getCount(): Int = unitModules.size

        override fun getPageTitle(position: Int): CharSequence? {
            return unitModules[position].name
        }

        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]
            // Narrows the shared unit map to this module's own units: a module with units 1 and 2
            // keeps keys 1 and 2 and drops the keys of other modules. The homework map is passed
            // whole because it is keyed by courseware.
            val unit__coursewares = coursewaresMapping.filterKeys {
                val unitIds = unitModule.units.map {
                    it.id
                }.toList()
                unitIds.contains(it)
            }
            // As an inner class, the adapter's callback can reach the activity's clazz and
            // textbook when a courseware is tapped.
            return UnitCoursewaresFragment.newInstance(unitModule, unit__coursewares, homeworkMapping) { courseware ->
                openCourseware(clazz, courseware, textbook)
            }
        }
    }
}
