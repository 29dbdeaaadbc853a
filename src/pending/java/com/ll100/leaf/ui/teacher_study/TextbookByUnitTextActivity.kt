/*
 * Loads a textbook's unit modules, then its unit texts, coursewares and published homeworks, and
 * shows one tab for each unit module that has at least one courseware matched to it by tag.
 * reloadData fetches the unit modules first, because the unit text request reads that field, and
 * then stores the other three results in fields. populatePages then builds a unit-to-courseware
 * map and a courseware-to-homework map and hands them to UnitPagerAdapter, which narrows them to
 * each module's page. Picking a unit text on a page opens its courseware, either directly or
 * through a dialog.
 */
package com.ll100.leaf.ui.teacher_study

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.o
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import binding.bindView
import com.ll100.bang_talk.R
import com.ll100.leaf.client.CoursewaresRequest
import com.ll100.leaf.client.PublishedHomeworksRequest
import com.ll100.leaf.client.UnitModulesRequest
import com.ll100.leaf.client.UnitTextsRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.model.UnitText
import common.kit.annotation.LayoutId
import d.a.e_2
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function3

@LayoutId(R.layout.activity_teacher_study_unit_text)
class TextbookByUnitTextActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the last selected page so that a reload, which builds a new adapter, returns to the
     * same tab.
     */
    var pageIndex = 0
    var unitModules: ArrayList<UnitModule> = ArrayList()
    var coursewares: ArrayList<Courseware> = ArrayList()
    var publishedHomeworks: ArrayList<Homework> = ArrayList()
    var unitTexts: ArrayList<UnitText> = ArrayList()
    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: com.google.android.material.tabs.TabLayout by bindView(R.id.text_tab_layout)

    inner class UnitPagerAdapter(
        fm: FragmentManager,
        private val unitModules: List<UnitModule>,
        private val coursewaresMapping: Map<Long, ArrayList<Courseware>>,
        private val unitTexts: ArrayList<UnitText>,
        private val homeworkMapping: Map<Long, List<Homework>>
    ) : o(fm) {

        fun showCoursewarePicker(unitText: UnitText) {

            // The mapping is keyed by unit id, so a unit with no matched coursewares yields an
            // empty list.
            val coursewares = coursewaresMapping[unitText.unitId] ?: ArrayList()
            val pairs = coursewares.filter { it.unitTextId == unitText.id }.map {
                var suffix = ""
                // homeworkMapping is keyed by courseware id, and an entry exists only if at least
                // one published homework uses that courseware, so the suffix marks it as already
                // assigned.
                if (homeworkMapping[it.id] != null) {
                    suffix = " (已布置)"
                }

                // A non-null partitionName is shown as it is, without the suffix.
                val name = it.partitionName ?: "${it.name}${suffix}"
                Pair(it, name)
            }

            // With exactly one matching courseware the dialog is skipped and that courseware opens
            // at once.
            if (pairs.size == 1) {
                openCourseware(subject, pairs[0].first, textbook)
                return
            }

            AlertDialog.Builder(this@TextbookByUnitTextActivity)
                .setItems(pairs.map { it.second }.toTypedArray()) { _, which ->
                    openCourseware(subject, pairs[which].first, textbook)
                }
                .show()
        }

        override fun getCount(): Int {
            return unitModules.size
        }

        // Narrows the activity-wide maps to this module's units. For example, if the module has
        // units 3 and 4, only the courseware entries for 3 and 4 are kept, and only homework
        // entries whose key is one of those coursewares' ids.
        override fun getItem(position: Int): Fragment {
            val unitModule = unitModules[position]

            val unitIds = unitModule.units.map { it.id }

            val aCoursewaresMapping = mutableMapOf<Long, ArrayList<Courseware>>()
            coursewaresMapping.forEach { (t, u) ->
                if (unitIds.contains(t)) {
                    aCoursewaresMapping[t] = u
                }
            }

            val aUnitTexts = unitTexts.filter { unitIds.contains(it.unitId) }

            val coursewareIds = mutableListOf<Long>()
            aCoursewaresMapping.forEach { (t, u) ->
                coursewareIds.addAll(u.map { it.id })
            }

            val aHomeworkMapping = mutableMapOf<Long, List<Homework>>()
            homeworkMapping.forEach { (t, u) ->
                if (coursewareIds.contains(t)) {
                    aHomeworkMapping[t] = u
                }
            }

            // The params carry the narrowed data to the page fragment, and the callback sends the
            // fragment's unit text choice back to showCoursewarePicker.
            val shadow = requestParamsFactory.create(sessionHolder.session)
            shadow.put("unitModule", unitModule)
            shadow.put("filterUnitTexts", aUnitTexts)
            shadow.put("coursewaresMapping", aCoursewaresMapping)
            shadow.put("homeworkMapping", aHomeworkMapping)

            return UnitModuleFragment.newInstance(shadow) { showCoursewarePicker(it) }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return unitModules[position].name
        }
    }

    fun populatePages() {
        // Keeps only homeworks whose courseware is among the loaded coursewares, compared with
        // Courseware equality.
        val filterPublishedHomeworks = publishedHomeworks.filter { it.courseware in coursewares }

        // Grouping by courseware id makes the published count the number of coursewares with
        // homework, not the number of homeworks: 5 homeworks spread over 2 coursewares give 2.
        val homeworkMapping = filterPublishedHomeworks.groupBy { it.courseware.id }
        statsView.setPublishedCount(homeworkMapping.size)
        statsView.setTotalCount(coursewares.size)

        val coursewaresMapping = hashMapOf<Long, ArrayList<Courseware>>()

        // 仅显示有课件的模块
        val filterUnitModules = unitModules.filter { unitModule ->
            var matched = false

            val unitTags = unitModule.units.flatMap { unit ->
                unit.tagList.map { Pair(it, unit.id) }
            }

            val tagUnitIdsMapping = unitTags.groupBy({ it.first }, { it.second })

            // Each courseware is added to every unit that shares any of its tags, and
            // coursewaresMapping is filled across all modules as a side effect of this filter. A
            // courseware whose two tags both belong to one unit is added to that unit twice.
            coursewares.forEach { courseware ->
                courseware.tagList.forEach { tag ->
                    tagUnitIdsMapping[tag]?.forEach { unitId ->
                        val coursewaresInUnit = coursewaresMapping.getOrPut(unitId) { arrayListOf() }
                        coursewaresInUnit.add(courseware)
                        matched = true
                    }
                }
            }
            matched
        }


        viewPager.a(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(i: Int) {
                pageIndex = i
            }

            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            override fun onPageScrollStateChanged(i: Int) {}
        })

        tabLayout.setupWithViewPager(viewPager)


        viewPager.adapter = UnitPagerAdapter(supportFragmentManager, filterUnitModules, coursewaresMapping, unitTexts, homeworkMapping)
        viewPager.adapter?.notifyDataSetChanged()
        viewPager.currentItem = pageIndex
    }

    fun loadCoursewares(): e_2<ArrayList<Courseware>> {
        val request = CoursewaresRequest()
        request.prepare()
        request.withTextbook(textbook)
        request.withSubject(subject)
        return execute(request)
    }

    /**
     * The unit modules are stored before loadUnitTexts is called, because that request reads the
     * unitModules field.
     */
    fun reloadData() {
        loadUnitModules().b { unitModules ->
            this@TextbookByUnitTextActivity.unitModules = unitModules
            // The combined function stores the three results and returns a placeholder string, so
            // only completion matters to the steps that follow.
            e_2.a(loadUnitTexts(), loadCoursewares(), loadPublishedHomeworks(),
                Function3 { unitTexts, coursewares, publishedHomeworks ->
                    this@TextbookByUnitTextActivity.unitTexts = unitTexts
                    this@TextbookByUnitTextActivity.coursewares = coursewares
                    this@TextbookByUnitTextActivity.publishedHomeworks = publishedHomeworks
                    "OK"
                })
        }
            .a(AndroidSchedulers.mainThread())
            .a(Action { swipeRefreshLayout.setRefreshing(false) })
            .a({ populatePages() }) { e -> handleError(e) }
    }

    fun loadPublishedHomeworks(): e_2<ArrayList<Homework>> {
        val request = PublishedHomeworksRequest()
        request.prepare()
        request.withClazz(clazz)
        request.withSubject(subject)
        request.withPublished(true)
        return execute(request)
    }

    fun loadUnitModules(): e_2<ArrayList<UnitModule>> {
        val request = UnitModulesRequest()
        request.prepare()
        request.withTextbook(textbook)
        return execute(request)
    }

    fun loadUnitTexts(): e_2<ArrayList<UnitText>> {
        val request = UnitTextsRequest()
        request.prepare()
        // Reads the field that reloadData has just set.
        request.withUnitModules(unitModules)
        request.withTextbook(textbook)
        return execute(request)
    }

    protected override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the work until the view is laid out. onRefresh is called directly because
        // setRefreshing does not notify the refresh listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }
    }

    override fun onRefresh() {
        reloadData()
    }
}
