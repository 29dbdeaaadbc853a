/*
 * Shows a schoolbook's coursewares as swipeable tabs, one tab per unit module, where each tab
 * lists the unit texts that have coursewares. loadData first fetches the unit modules and stores
 * them. It then fetches unit texts, coursewares and progress stats in parallel. Only when all four
 * requests succeed does renderPages link coursewares to units by tag and hand the result to
 * UnitPagerAdapter, which builds one fragment per module and routes a tapped unit text.
 * Pull-to-refresh reruns the whole chain, and currentPage carries the selected tab across
 * re-renders.
 */
package com.ll100.leaf.ui.student_taught

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.MediaItem
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitGroup
import com.ll100.leaf.request.CoursewareListRequest2
import com.ll100.leaf.request.SchoolbookUnitTextsRequest
import com.ll100.leaf.request.TextbookStatRequest
import com.ll100.leaf.request.UnitModuleRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import viewbinding.bindView

@app.metadata.Version(R.layout.activity_study_unit_text)
class TextbookByUnitTextActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

    val viewPager: ViewPager by bindView(R.id.text_viewpager)
    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

    var unitModules: ArrayList<UnitGroup> = ArrayList()
    var coursewares: ArrayList<Courseware2> = ArrayList()

    var unitTexts: ArrayList<MediaItem> = ArrayList()

    /**
     * Updated by the page listener in renderPages and reapplied after each new adapter is set, so
     * a refresh lands back on the tab the user was viewing.
     */
    var currentPage = 0

    fun loadUnitModules(): Observable<ArrayList<UnitGroup>> {
        return request(UnitModuleRequest().apply {
            setUnitModulesPath()
            setSchoolbookId(schoolbook3.id)
        })
    }

    fun loadUnitTexts(): Observable<ArrayList<MediaItem>> {
        return request(SchoolbookUnitTextsRequest().apply {
            prepare()
            // Reads the unitModules field, so this must be called only after loadData has stored
            // the module response.
            addUnitModuleIds(unitModules)
            setSchoolbookId(schoolbook3.id)
        })
    }

    fun loadCoursewares(): Observable<ArrayList<Courseware2>> {
        return request(CoursewareListRequest2().apply {
            setCoursewaresPath()
            setTextbookId(textbook.id)
            setLimit(400)
        })
    }

    var coursewareStats: ArrayList<CoursewareProgress> = ArrayList()
    /**
     * Keyed by courseware id and rebuilt in renderPages from coursewareStats; a key exists only
     * for coursewares with at least one progress record.
     */
    var coursewaresMapping: Map<Long, List<CoursewareProgress>> = HashMap()

    fun loadCoursewareStats(): Observable<ArrayList<CoursewareProgress>> {
        return request(TextbookStatRequest().apply {
            setEndpoint()
            setTextbookId(textbook.id)
        })
    }

    override fun onRefresh() {
        loadData()
    }

    fun loadData() {
        loadUnitModules()
            .flatMap { unitModules ->
                this.unitModules = unitModules
                // The modules are assigned just above, before these three loads are built, because
                // loadUnitTexts sends their ids. zip emits once all three succeed and errors as
                // soon as any one fails.
                Observable.zip(loadUnitTexts(), loadCoursewares(), loadCoursewareStats(), Function3 { unitTexts: ArrayList<MediaItem>, coursewares: ArrayList<Courseware2>, statByCoursewareList: ArrayList<CoursewareProgress> ->
                    this.unitTexts = unitTexts
                    this.coursewares = coursewares
                    this.coursewareStats = statByCoursewareList

                    "OK"
                })
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({
                renderPages()
            }, {
                showError(it)
            })
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted to the view's message queue, so the spinner and the first load start after
        // onSessionReady has returned rather than during it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    fun renderPages() {
        coursewaresMapping = coursewareStats.groupBy { it.coursewareId }
        textbookHeaderView.setTotalCount(coursewares.size)
        // Unit id to coursewares, filled across all modules in one map, so a unit's entry holds
        // every courseware whose tags reach it.
        val coursewareMapping = HashMap<Long, ArrayList<Courseware2>>()

        val courseTextUnitGroups = ArrayList<UnitGroup>()

        for (module in unitModules) {
            // 按标签把课件对应到各单元，只保留有课件的单元模块
            var hasCourseData = false
            // Flattens each unit's tags into (tag, unit id) pairs so one tag can point at several
            // units.
            val tagUnitIdPairs = module.units.flatMap { unit ->
                unit.tagList.map {
                    Pair(it, unit.id)
                }
            }

            // Example: unit 5 tagged [a, b] and unit 6 tagged [b] give {a: [5], b: [5, 6]}, so a
            // courseware tagged b is listed under both units 5 and 6.
            val tagUnitIdMapping = tagUnitIdPairs.groupBy { it.first }.mapValues { it.value.map { entity -> entity.second } }

            for (courseware in coursewares) {
                courseware.tagList.forEach {
                    tagUnitIdMapping[it]?.forEach {
                        if (!coursewareMapping.containsKey(it)) {
                            coursewareMapping[it] = ArrayList()
                        }
                        coursewareMapping[it]?.add(courseware)
                        hasCourseData = true
                    }
                }
            }

            if (hasCourseData) {
                courseTextUnitGroups.add(module)
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }

        })

        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = UnitPagerAdapter(
            supportFragmentManager,
            courseTextUnitGroups,
            coursewareMapping,
            unitTexts,
            textbook
        )
        viewPager.adapter?.notifyDataSetChanged()
        // Restores the tab saved by the listener; on the first load this is 0.
        viewPager.currentItem = currentPage
    }

    /**
     * Inner class so it can reach the activity's coursewares, openCourseware and progress map. Its
     * own coursewaresMapping parameter maps unit id to coursewares and shadows the activity field
     * of the same name, which is why that field is reached through a qualified this.
     */
    inner class UnitPagerAdapter(
        fm: FragmentManager,
        private val unitModules: List<UnitGroup>,
        private val coursewaresMapping: Map<Long, ArrayList<Courseware2>>,
        private val unitTexts: ArrayList<MediaItem>,
        textbook: Textbook) :
        FragmentStatePagerAdapter(fm) {

        fun onUnitTextSelected(unitText: MediaItem) {
            // Only coursewares linked to this text's unit are candidates; a unit with no entry
            // yields an empty list.
            val coursewares = coursewaresMapping[unitText.unitId] ?: ArrayList<Courseware2>()

            val courseText: ArrayList<Courseware2> = ArrayList()
            courseText.addAll(coursewares.filter { it.unitTextId == unitText.id })

            // Exactly one match opens at once. Zero or several matches go to the chooser dialog,
            // which has no items when there are zero.
            if (courseText.size == 1) {
                openCourseware(courseText.first())
            } else {
                val strings = courseText.map {
                    val coursewareProgressList = this@TextbookByUnitTextActivity.coursewaresMapping[it.id]
                    // Any progress record for the courseware adds a completed marker to its label;
                    // the label uses partitionName when present, else name.
                    val doneIndicate = if (coursewareProgressList?.first() != null) {
                        "  (已完成)"
                    } else {
                        ""
                    }

                    "${it.partitionName ?: it.name}${doneIndicate}"
                }.toTypedArray()

                AlertDialog.Builder(this@TextbookByUnitTextActivity)
                    .setItems(strings) { _, choice ->
                        openCourseware(courseText[choice])
                    }
                    .show()
            }
        }

        override fun getCount(): Int {
            return unitModules.size
        }

        override fun getItem(position: Int): Fragment {
            val moduleUnits = unitModules[position]
            val unitIdList = moduleUnits.units.map { it.id }
            // Keeps only the unit-to-courseware entries for this module's units.
            val mergedCoursewareMapping = coursewaresMapping.filterKeys { unitIdList.contains(it) }

            // Uses the activity's full courseware list, so a text qualifies if any courseware
            // points at it. Example: with module units [5, 6], a text with unitId 5 and id 9 is
            // kept only if some courseware has unitTextId 9.
            val availableCourseTextIdList = coursewares.map { it.unitTextId }

            val availableUnitTexts = unitTexts.filter {
                unitIdList.contains(it.unitId) && availableCourseTextIdList.contains(it.id)
            }
            // Passes both maps: per-unit coursewares for this module, and the activity's
            // courseware-id-to-progress map for completion display.
            return TextbookByUnitTextFragment.create(moduleUnits,
                mergedCoursewareMapping,
                availableUnitTexts,
                this@TextbookByUnitTextActivity.coursewaresMapping) {
                onUnitTextSelected(it)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return unitModules[position].name
        }

    }
}
