/*
 * Lets a teacher browse a textbook's coursewares arranged by unit, while keeping a
 * chosen-courseware list. onSessionReady reads an optional unit filter and a list of unit modules
 * from the intent, then triggers onRefresh. onRefresh loads coursewares and the class's homeworks
 * in parallel before calling showCoursewareUnits. With a unit filter, that method shows one
 * recycler list for that unit plus chosen coursewares from elsewhere in the textbook. Without one,
 * it maps coursewares to units by tag and shows one pager tab per module that received any. Back
 * navigation returns the chosen list as an activity result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model.CoursewareEntry as ChoseCourseware
import com.ll100.leaf.model.Courseware2 as Courseware
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2 as TextbookUnit
import com.ll100.leaf.model.UnitGroup as UnitModule
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@Version(R.layout.activity_publish_unit)
class PublishTextbookUnitActivity : TextbookCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned together with homeworks only in the zip of loadCoursewaresAndHomeworks.
     * showCoursewareUnits reads both, so it must not run before that first load completes.
     */
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    private var filterUnit: TextbookUnit? = null
    /**
     * Used only in the unfiltered branch of showCoursewareUnits.
     */
    private var unitModules: MutableList<UnitModule> = mutableListOf()


    /**
     * FragmentPagerAdapter with one page per module. Every page receives the whole
     * unit-id-to-courseware map rather than a slice of it.
     */
    inner class PagerAdapter(
            fm: FragmentManager,
            private val schoolbook: Schoolbook,
            private val textbook: Textbook,
            private val homeworks: List<Homework>,
            private val choseCoursewares: ArrayList<ChoseCourseware>,
            private val displayUnitModules: List<UnitModule>,
            private val coursewaresMapping: Map<Long, ArrayList<Courseware>>

    ) : androidx.fragment.app.FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return displayUnitModules.size
        }

        override fun getItem(position: Int): Fragment {
            val unit = displayUnitModules[position]
            return PublishTextbookFragment.newInstance(unit, schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            val unit = displayUnitModules[position]
            return unit.name
        }
    }

    override fun onRefresh() {
        loadCoursewaresAndHomeworks()
    }
    fun showCoursewareUnits() {
        swipeRefreshLayout.isRefreshing = false

        val alreadyChoseCourseware = choseCoursewares.map { it.courseware }
        // 本教材中已选择、但不在当前加载的课件里的课件
        val otherCoursewares = choseCoursewares
                .filter { it.textbookId == textbook.id }
                .filter { chose -> coursewares.firstOrNull { chose.courseware.id == it.id } == null }
                .map { it.courseware }


        // Filtered branch: every loaded courseware is placed under the filter unit's id, since
        // both requests carried its tags. A placeholder unit is appended only when chosen
        // coursewares from other units exist, and those are passed through distinct.
        val unit = filterUnit
        if (unit != null) {
            val displayUnits = mutableListOf(unit)
            if (otherCoursewares.any()) {
                displayUnits.add(TextbookUnit("已选择的其它单元课件"))
            }
            recycleContainerView.setVisibility(View.VISIBLE)
            containerLayout.setVisibility(View.GONE)
            // The callback replaces the activity's chosen list with the adapter's and refreshes
            // the summary, so onBackPressed returns the edited list.
            recycler.setAdapter(TeacherUnitAdapter(displayUnits, schoolbook, textbook, mutableMapOf(unit.id to coursewares), otherCoursewares.distinct(), homeworks, choseCoursewares, this) {
                choseCoursewares = it
                updateChosenSummary(choseCoursewares)
            })

        } else {
            // Unfiltered branch: hides the recycler and shows tabs.
            recycleContainerView.setVisibility(View.GONE)
            containerLayout.setVisibility(View.VISIBLE)

            tabLayout.setupWithViewPager(viewPager)

            // A single map shared across all modules, keyed by unit id. A courseware is added
            // under every unit that shares a tag with it, once per matching tag. E.g. with unit 5
            // tagged [a, b] and unit 6 tagged [b], a courseware tagged [b] goes to 5 and 6. One
            // tagged [a, b] goes to 5 twice and to 6 once.
            val allCoursewaresMapping = hashMapOf<Long, ArrayList<Courseware>>()
            val availableUnitModules = mutableListOf<UnitModule>()
            for (unitModule in unitModules) {
                // 标签 -> 带有该标签的单元 id
                val tagUnitIdsMapping = unitModule.units
                        .flatMap { textbookUnit -> textbookUnit.tagList.map { tag -> Pair(tag, textbookUnit.id) } }
                        .groupBy({ it.first }, { it.second })
                // Reset for each module; a module whose units match no courseware tag gets no tab.
                var isAvailable = false

                for (courseware in coursewares) {
                    for (tag in courseware.tagList) {
                        // Tags that no unit in this module carries are skipped.
                        val unitIds = tagUnitIdsMapping[tag] ?: continue
                        for (unitId in unitIds) {
                            allCoursewaresMapping.getOrPut(unitId) { arrayListOf() }.add(courseware)
                            isAvailable = true
                        }
                    }
                }

                if (isAvailable) {
                    availableUnitModules.add(unitModule)
                }
            }
            // Only modules with a match become tabs, so an empty unitModules list or no tag match
            // leaves the pager with zero pages.
            viewPager.adapter = PagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, availableUnitModules, allCoursewaresMapping)
            viewPager.adapter?.notifyDataSetChanged()
        }
    }

    fun loadCoursewares(): Observable<ArrayList<Courseware>> {
        val request = CoursewareListRequest()
        request.setPath()
        // Also narrows by schoolbook id, which the grouping screen's request does not.
        request.setSchoolbookId(schoolbook.id)
        request.setFilter(filter)
        request.setTagList(filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        // Caps the result at 400 coursewares.
        request.setLimit(400)
        return request(request)
    }

    fun loadCoursewaresAndHomeworks() {
        // zip waits for both requests, stores both lists and emits a throwaway string as a
        // completion signal. A failure in either request goes to the error branch, which stops the
        // spinner.
        Observable.zip(loadCoursewares(), loadHomeworks(), BiFunction<List<Courseware>, List<Homework>, String> { courseware, homework ->
            coursewares = courseware
            homeworks = homework
            ""
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showCoursewareUnits()
                }, {
                    swipeRefreshLayout.isRefreshing = false
                    showError(it)
                })
    }

    /**
     * Fetches the current class's homeworks with the same filter, tags, textbook and 400 cap as
     * loadCoursewares.
     */
    fun loadHomeworks(): Observable<ArrayList<Homework>> {
        val request = TeacherHomeworkListRequest()
        request.setEndpoint()
        request.setClazzId(clazz.id)
        request.setFilter(filter)
        request.setTagList(filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        request.setLimit(400)
        return request(request)
    }

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        filterUnit = intent.getSerializableExtra("filterUnit") as? TextbookUnit
        // as? checks only that the extra is a MutableList; element types are not verified. A
        // missing extra yields an empty list.
        unitModules = (intent.getSerializableExtra("unitModules") as? MutableList<UnitModule>) ?: mutableListOf()
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner and the first load to the view's message queue, after the
        // current setup pass.
        swipeRefreshLayout.post{ swipeRefreshLayout.isRefreshing = true; onRefresh()}
        updateChosenSummary(choseCoursewares)
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Set before super, so the result is in place when the default back handling finishes the
        // activity.
        intent.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.choseCoursewaresResultCode, intent)
        super.onBackPressed()
    }
}
