/*
 * Shows a textbook's coursewares for a class as tabs, one tab per unit module of the schoolbook.
 * loadData first fetches the unit modules, then fetches coursewares and published homeworks at the
 * same time. It replaces the activity's lists before setupPager runs on the main thread.
 * setupPager matches coursewares to units through shared tags and keeps only modules with at least
 * one match. It then gives UnitPagerAdapter a map from unit id to coursewares and a map from
 * courseware id to homeworks. onSessionReady starts the first load, and each swipe repeats it.
 */
package com.ll100.leaf.ui.teacher_taught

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
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.FetchUnitModulesRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import viewbinding.bindView

@Version(R.layout.activity_teacher_study_unit)
class TextbookByUnitActivity : StudyActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Last selected tab, reapplied after each rebuild so a refresh keeps the user's position.
     */
    var currentPage: Int = 0

    /**
     * loadData replaces these lists wholesale on each refresh; only setupPager reads them.
     */
    var unitModules = ArrayList<UnitGroup>()
    var coursewares = ArrayList<Courseware2>()
    var homeworks = ArrayList<Courseware>()

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

    private fun loadData() {
        // flatMap starts the two later requests only after the unit modules arrive, so unitModules
        // is set before the zip result triggers setupPager. A failure at either stage skips
        // setupPager and goes to showError. doFinally stops the spinner either way.
        fetchUnitModules().flatMap(object : Function<ArrayList<UnitGroup>, Observable<Any>> {
            override fun apply(unitModules: ArrayList<UnitGroup>): Observable<Any> {
                this@TextbookByUnitActivity.unitModules = unitModules
                return Observable.zip(fetchCoursewares(), fetchPublishedHomeworks(), object : BiFunction<ArrayList<Courseware2>, ArrayList<Courseware>, Any> {
                    // Returns a String where the declared result is Any; the success consumer
                    // ignores the value.
                    override fun apply(coursewares: ArrayList<Courseware2>, publishedHomeworks: ArrayList<Courseware>): String {
                        this@TextbookByUnitActivity.coursewares = coursewares
                        this@TextbookByUnitActivity.homeworks = publishedHomeworks
                        return "OK"
                    }
                })
            }
        }).observeOn(AndroidSchedulers.mainThread()).doFinally(object : Action {
            override fun run() {
                swipeRefreshLayout.isRefreshing = false
            }
        }).subscribe(object : Consumer<Any> {
            override fun accept(tr: Any) {
                setupPager()
            }
        }, object : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                showError(e)
            }
        })
    }

    /**
     * Unit modules are looked up by schoolbook id, not textbook id, and no limit is set on this
     * request.
     */
    fun fetchUnitModules(): Observable<ArrayList<UnitGroup>> {
        val req = FetchUnitModulesRequest()
        req.useUnitModulesPath()
        req.setSchoolbook(schoolbook.id)
        return request(req)
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
        val req = CoursewareListRequest()
        req.setPath()
        req.setTextbookId(textbook.id)
        req.setLimit(400)

        return request(req)
    }

    fun fetchPublishedHomeworks(): Observable<ArrayList<Courseware>> {
        val req = TeacherHomeworkListRequest()
        req.setEndpoint()
        req.setClazzId(clazz.id)
        req.setTextbookId(textbook.id)
        req.setLimit(400)
        return request(req)
    }

    override fun onRefresh() {
        loadData()
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so loading starts after layout. Setting isRefreshing alone does not fire the
        // listener, so onRefresh is called directly.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
    }

    fun setupPager() {
        val coursewareIds = coursewares.map { it.id }
        val matchedHomeworks = homeworks.filter { coursewareIds.contains(it.coursewareId) }

        // Keys are courseware ids. Homeworks for coursewares not in the loaded list are dropped,
        // so the published count is the number of loaded coursewares with at least one homework.
        val homeworkMapping = matchedHomeworks.groupBy { it.coursewareId }
        textbookHeaderView.showPublishedCount(homeworkMapping.size)
        textbookHeaderView.showTotalCount(coursewares.size)

        // Maps unit id to its coursewares across all modules; one courseware can sit under several
        // units.
        val coursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()
        val selectedUnitModules = ArrayList<UnitGroup>()

        // A courseware belongs to every unit sharing one of its tags; modules without any match are skipped
        for (unitModule in unitModules) {
            // Becomes true once any courseware tag hits a unit of this module. Modules that stay
            // false get no tab.
            var founded = false

            // Example: unit 1 with tags a and b, plus unit 2 with tag b, give tagMapping {a: [1],
            // b: [1, 2]}. A courseware tagged b is then added under both unit 1 and unit 2.
            val unitTags = unitModule.units.flatMap { it -> it.tagList.map { tag -> Pair(tag, it.id) } }
            val tagMapping = linkedMapOf<String, ArrayList<Long>>()
            for (pair in unitTags) {
                tagMapping.getOrPut(pair.first) { arrayListOf() }.add(pair.second)
            }

            for (courseware in coursewares) {
                for (tag in courseware.tagList) {
                    tagMapping[tag]?.forEach {
                        coursewaresMapping.getOrPut(it) { arrayListOf() }.add(courseware)
                        founded = true
                    }
                }
            }

            if (founded) {
                selectedUnitModules.add(unitModule)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        tabLayout.setupWithViewPager(viewPager)
        // The adapter receives only the modules with matches, so there can be fewer tabs than
        // fetched modules.
        viewPager.adapter = UnitPagerAdapter(supportFragmentManager, selectedUnitModules, coursewaresMapping, homeworkMapping)

        viewPager.adapter?.notifyDataSetChanged()
        // If a refresh yields fewer tabs, ViewPager clamps this index to the last page.
        viewPager.setCurrentItem(currentPage)
    }

    /**
     * Creates one UnitModuleFragment per kept module when the pager asks for it, titled by the
     * module's name.
     */
    inner class UnitPagerAdapter(fm: FragmentManager,
                                 private val unitModules: List<UnitGroup>,
                                 private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
                                 val homeworkMapping: Map<Long, List<Courseware>>) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]
            val unitIds = unitModule.units.map { it.id }
            // Narrows the shared unit map down to this module's units. Entry order follows
            // iteration of coursewaresMapping, a HashMap, not the order of units within the
            // module.
            val theCoursewaresMapping = LinkedHashMap<Long, ArrayList<Courseware2>>()
            for ((key, value) in coursewaresMapping) {
                if (unitIds.contains(key)) {
                    theCoursewaresMapping[key] = value
                }
            }
            // The this@ qualifiers reach the activity's textbook and schoolbook from inside the
            // inner adapter. When a courseware has no published homework, an empty list is passed.
            return UnitModuleFragment.create(unitModule, theCoursewaresMapping, homeworkMapping) { courseware ->
                val homeworks = homeworkMapping[courseware.id] ?: arrayListOf()
                openCourseware(this@TextbookByUnitActivity.textbook, courseware, this@TextbookByUnitActivity.schoolbook, homeworks)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return unitModules[position].name
        }
    }
}
