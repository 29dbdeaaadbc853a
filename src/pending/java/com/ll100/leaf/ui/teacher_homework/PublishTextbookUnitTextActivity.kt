/*
 * Lets the user pick coursewares for a textbook, either for one unit or across unit modules shown
 * as tabs. Each refresh fetches coursewares and homeworks for the current category, optionally
 * narrowed to a unit's tags, and showContent builds the view once both lists are stored. With a
 * filter unit, one recycler adapter shows the list and its callback replaces the selection.
 * Otherwise coursewares are matched to units by shared tags, and only modules with a match get a
 * tab. Going back returns the selection to the caller.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.v3.client.CoursewaresRequest
import com.ll100.leaf.v3.client.HomeworksRequest
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.v3.model.Courseware
import com.ll100.leaf.v3.model.Homework
import com.ll100.leaf.v3.model.Schoolbook
import com.ll100.leaf.v3.model.Textbook
import com.ll100.leaf.v3.model.TextbookUnit
import com.ll100.leaf.v3.model.UnitModule

@c.k.a.a_2(R.layout.activity_publish_unit_text)
class PublishTextbookUnitTextActivity : SelectCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the intent in initView; when non-null it switches showContent to the single-unit
     * layout and narrows both requests to its tags.
     */
    private var filterUnit: TextbookUnit? = null
    /**
     * Filled from the intent, or left empty if the extra is absent, in which case the tab view
     * gets no pages.
     */
    private var unitModules: MutableList<UnitModule> = mutableListOf()
    /**
     * Assigned only inside the combiner in loadCoursewaresAndHomeworks, so showContent must not
     * run before that combiner has.
     */
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    /**
     * Builds the courseware query for the current category and textbook with a page size of 400;
     * nothing here asks for a second page.
     */
    fun loadCoursewaresRequest(): d.a.e_2<ArrayList<Courseware>> {
        val coursewaresRequest = CoursewaresRequest()
        coursewaresRequest.prepare()
        coursewaresRequest.coursewareType(category)
        coursewaresRequest.filterTags(filterUnit?.tagList)
        coursewaresRequest.physicalTextbookId(textbook.id)
        coursewaresRequest.perPage(400)
        return this@PublishTextbookUnitTextActivity.execute(coursewaresRequest)
    }

    fun loadHomeworksRequest(): d.a.e_2<ArrayList<Homework>> {
        val schoolbookId = currentSchoolbook.id
        val homeworkRequest = HomeworksRequest()
        homeworkRequest.prepare()
        homeworkRequest.schoolbook(schoolbookId)
        homeworkRequest.homeworkType(category)
        homeworkRequest.filterTags(filterUnit?.tagList)
        homeworkRequest.textbookId(textbook.id)
        homeworkRequest.perPage(400)
        return this@PublishTextbookUnitTextActivity.execute(homeworkRequest)
    }

    fun loadCoursewaresAndHomeworks() {
        // The combiner stores both lists in the fields and returns a throwaway string, because
        // showContent reads the fields rather than that value; errors go to handleError instead.
        d.a.e_2.a(loadCoursewaresRequest(), loadHomeworksRequest(), d.a.p.b_2 { t1, t2 ->
            coursewares = t1
            homeworks = t2
            ""
        })
            .a(d.a.n.c.a_2.a())
            .a(d.a.p.d_2<Any> { showContent() }, d.a.p.d_2<Throwable> { e -> handleError(e) })

    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        setToolbarTitle("选择课件")
        setToolbarBackgroundColor(androidx.core.content.b_2.a(this, R.color.white))

        // The as? casts leave filterUnit null and unitModules empty when the extras are missing or
        // have another type.
        filterUnit = intent.getSerializableExtra("filterUnit") as? TextbookUnit
        unitModules = intent.getSerializableExtra("unitModules") as? MutableList<UnitModule> ?: mutableListOf()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the first load until pending UI-thread work has run, then turns the
        // spinner on and starts loading.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        updateChoseCoursewares(choseCoursewares)
    }

    /**
     * The result is set before super, whose default handling finishes the activity, so the caller
     * receives the current choseCoursewares.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.resultCode, intent)

        super.onBackPressed()
    }

    /**
     * Gives one UnitFragment per displayed module, titled with the module name; all fragments
     * share the same homeworks, selection list and courseware map.
     */
    inner class UnitPagerAdapter(
        fm: FragmentManager,
        private val schoolbook: Schoolbook,
        private val textbook: Textbook,
        private val homeworks: List<Homework>,
        private val choseCoursewares: ArrayList<ChoseCourseware>,
        private val displayUnitModules: List<UnitModule>,
        private val coursewaresMapping: Map<Long, ArrayList<Courseware>>
    ) : androidx.fragment.app.o(fm) {

        override fun getCount(): Int = displayUnitModules.size

        override fun getItem(position: Int): Fragment = UnitFragment.newInstance(displayUnitModules[position], schoolbook, textbook,
            homeworks, choseCoursewares, coursewaresMapping)

        override fun getPageTitle(position: Int) = displayUnitModules[position].name

    }

    fun showContent() {
        swipeRefreshLayout.isRefreshing = false

        val choseCoursewareAll = choseCoursewares.map { it.courseware }
        // The local copy lets Kotlin smart-cast the mutable property to non-null inside the if.
        val filterUnit = filterUnit

        if (filterUnit != null) {
            val displayUnitModules = arrayListOf(filterUnit)

            unitLayout.visibility = View.VISIBLE
            moduleLayout.visibility = View.GONE

            // All fetched coursewares are mapped to the single filter unit's id. The callback
            // swaps in the new selection and refreshes its display.
            recyclerView.adapter = UnitCoursewareAdapter(
                displayUnitModules,
                schoolbook,
                textbook,
                mutableMapOf(filterUnit.id to coursewares),
                homeworks,
                choseCoursewares,
                this@PublishTextbookUnitTextActivity,
                {
                    choseCoursewares = it
                    updateChoseCoursewares(choseCoursewares)
                })
        } else {
            unitLayout.visibility = View.GONE
            moduleLayout.visibility = View.VISIBLE

            tabLayout.setupWithViewPager(viewPager)

            val coursewaresMapping = hashMapOf<Long, ArrayList<Courseware>>()
            val displayUnitModules = mutableListOf<UnitModule>()

            // For example, units 1 (tags a, b) and 2 (tag a) give tagsMapping a→[1,2] and b→[1]. A
            // courseware tagged a is then added under both unit 1 and unit 2, and the module is
            // shown.
            unitModules.forEach { unitModule ->
                var displayModule = false

                // unit ids of this module, grouped by tag
                val tagsMapping = unitModule.units.fold(mutableListOf<Pair<String, Long>>()) { acc, unit ->
                    acc.also { it.addAll(unit.tagList.map { tag -> Pair(tag, unit.id) }) }
                }.groupBy({ it.first }, { it.second })

                // a module is shown only if one of its units shares a tag with a courseware
                coursewares.forEach { courseware ->
                    courseware.tagList
                        .mapNotNull { tagsMapping[it] }
                        .forEach {
                            it.forEach {
                                coursewaresMapping.getOrPut(it) { arrayListOf() }.add(courseware)
                                displayModule = true
                            }
                        }
                }

                if (displayModule) {
                    displayUnitModules.add(unitModule)
                }
            }

            // coursewaresMapping is filled across all modules, so every fragment looks up its
            // units' coursewares in the same map.
            viewPager.adapter =
                    UnitPagerAdapter(
                        supportFragmentManager, schoolbook, textbook,
                        homeworks, choseCoursewares, displayUnitModules,
                        coursewaresMapping
                    )
            viewPager.adapter?.notifyDataSetChanged()
        }
    }

    override fun onRefresh() {
        loadCoursewaresAndHomeworks()
    }

}
