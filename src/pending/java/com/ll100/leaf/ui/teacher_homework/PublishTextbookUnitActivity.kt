/*
 * Lets the teacher pick coursewares of the current textbook, either for one unit or across all
 * unit modules. Coursewares and homeworks are loaded in parallel, and once both arrive showPage
 * builds one of two views. With a filter unit, it shows a single list holding that unit's
 * coursewares plus already chosen coursewares from other units of this textbook, and its selection
 * callback replaces choseCoursewares. Without a filter unit, it shows a tabbed pager with one page
 * per unit module that has matching coursewares. The selection is returned to the caller on back
 * press.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.api.request.CoursewaresRequest
import com.ll100.leaf.api.request.HomeworksRequest
import com.ll100.leaf.api.model.ChoseCourseware
import com.ll100.leaf.api.model.Courseware
import com.ll100.leaf.api.model.Homework
import com.ll100.leaf.api.model.Schoolbook
import com.ll100.leaf.api.model.Textbook
import com.ll100.leaf.api.model.TextbookUnit
import com.ll100.leaf.api.model.UnitModule
import common.layout.annotation.LayoutId
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@LayoutId(R.layout.activity_publish_unit)
class PublishTextbookUnitActivity : SelectCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {

    private var filterUnit: TextbookUnit? = null
    /**
     * Read from the intent. It falls back to an empty list when the extra is missing or not a
     * list, which leaves the pager with no pages.
     */
    private var unitModules: List<UnitModule> = ArrayList()
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setNavigationTitle("选择课件")
        setNavigationColor(ContextCompat.getColor(this, R.color.white))

        filterUnit = intent.getSerializableExtra("filterUnit") as? TextbookUnit
        unitModules = intent.getSerializableExtra("unitModules") as? MutableList<UnitModule> ?: ArrayList()

        swiper.setOnRefreshListener(this)
        // Posted so the indicator appears after layout. onRefresh is invoked directly since
        // setting isRefreshing from code does not fire the listener.
        swiper.post {
            swiper.isRefreshing = true
            onRefresh()
        }
        publishing(choseCoursewares)
    }

    override fun onRefresh() {
        loadData()
    }

    /**
     * Unlike the homework request, this one also filters by schoolbook. Both ask for 400 items per
     * page.
     */
    fun loadCoursewares(): Observable<ArrayList<Courseware>> {
        val apiRequest = CoursewaresRequest()
        apiRequest.prepare()
        apiRequest.schoolbookId(filterCurrentSchoolbook.id)
        apiRequest.scope(filterCurrentScope)
        apiRequest.tagList(filterUnit?.tagList)
        apiRequest.textbookId(filterCurrentTextbook.id)
        apiRequest.perPage(400)
        return executeRequest(apiRequest)
    }

    fun loadHomeworks(): Observable<ArrayList<Homework>> {
        val apiRequest = HomeworksRequest()
        apiRequest.prepare()
        apiRequest.institutionId(filterCurrentInstitution.id)
        apiRequest.scope(filterCurrentScope)
        apiRequest.tagList(filterUnit?.tagList)
        apiRequest.textbookId(filterCurrentTextbook.id)
        apiRequest.perPage(400)
        return executeRequest(apiRequest)
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.resultCode(), intent)
        super.onBackPressed()
    }

    inner class UnitPagerAdapter(fm: FragmentManager,
                                 private val schoolbook: Schoolbook,
                                 private val textbook: Textbook,
                                 private val homeworks: List<Homework>,
                                 private val choseCoursewares: ArrayList<ChoseCourseware>,
                                 private val displayUnitModules: List<UnitModule>,
                                 private val coursewaresMapping: Map<Long, ArrayList<Courseware>>) : FragmentPagerAdapter(fm) {

        override fun getCount() = displayUnitModules.size

        override fun getItem(i: Int) = UnitHomeworkFragment.newInstance(unitModule = displayUnitModules[i], schoolbook = schoolbook, textbook = textbook, choseCoursewares = choseCoursewares, homeworks = homeworks, coursewaresMapping = coursewaresMapping)

        override fun getPageTitle(position: Int): CharSequence {
            return displayUnitModules[position].name
        }
    }


    fun showPage() {
        swiper.isRefreshing = false

        val alreadyChosen = choseCoursewares.map { it.courseware }

        // 列出已选择的其余单元课件
        val extraCoursewares = mutableListOf<Courseware>()
        // This counts only chosen coursewares of the current textbook that are absent from the
        // freshly loaded list, such as ones picked earlier under another unit.
        for (choseCourseware in choseCoursewares) {
            if (choseCourseware.textbookId == filterCurrentTextbook.id) {
                val r = coursewares.any { de -> de.id == choseCourseware.courseware.id }
                if (!r) {
                    extraCoursewares.add(choseCourseware.courseware)
                }
            }
        }

        // 指定了单元时，列表显示该单元及已选择的其它单元课件
        if (filterUnit != null) {
            val filterUnits = arrayListOf(filterUnit!!)
            if (extraCoursewares.isNotEmpty()) {
                // The placeholder heading is added only when there are extra coursewares to list
                // under it.
                filterUnits.add(TextbookUnit("已选择的其它单元课件"))
            }
            admin_lock_layout.visibility = View.VISIBLE
            main_layout.visibility = View.GONE

            // The map holds the loaded coursewares under the filter unit's id, and distinct()
            // drops repeated extras. Each change reported by the adapter replaces the shared
            // selection and is passed to publishing.
            recyclerView.adapter = CoursewareSelectionAdapter(filterUnits, filterCurrentSchoolbook, filterCurrentTextbook, mutableMapOf(filterUnit!!.id to coursewares), extraCoursewares.distinct(), homeworks, choseCoursewares, activity = this) { changed ->
                choseCoursewares = changed
                publishing(choseCoursewares)
            }
        } else {
            admin_lock_layout.visibility = View.GONE
            main_layout.visibility = View.VISIBLE

            tabs.setupWithViewPager(pager)

            // 按单元模块分页，只保留有课件的模块
            val coursewaresMapping: HashMap<Long, ArrayList<Courseware>> = HashMap()
            val noEmptyUnitModules = ArrayList<UnitModule>()
            for (unitModule in unitModules ) {
                val units = unitModule.units
                // Builds tag-to-unit-id pairs and groups them, so one tag can map to several
                // units. For example, unit 5 with tags [a, b] and unit 7 with [b] give a → [5] and
                // b → [5, 7].
                val unitTags = units.map { unit -> unit.tagList.map { tag -> tag to unit.id } }.flatten()
                val tagMap = unitTags.groupBy({ it.first }, { it.second })

                var unitPagerAdded = false

                // Each courseware is added under every unit that one of its tags maps to. With the
                // map above, a courseware tagged [b] lands in both unit 5 and unit 7.
                for (courseware in coursewares) {
                    for (unitTag in courseware.tagList) {
                        val tagId = tagMap[unitTag]
                        if (tagId != null) {
                            for (unitId in tagId) {
                                val list = coursewaresMapping.getOrPut(unitId, { arrayListOf() })
                                list.add(courseware)
                                unitPagerAdded = true
                            }
                        }
                    }
                }

                // A module is kept only if at least one courseware matched one of its units, so no
                // tab is added for a module without matches.
                if (unitPagerAdded) {
                    noEmptyUnitModules.add(unitModule)
                }
            }

            pager.adapter = UnitPagerAdapter(supportFragmentManager, filterCurrentSchoolbook, filterCurrentTextbook, homeworks, choseCoursewares, noEmptyUnitModules, coursewaresMapping)
            pager.adapter?.notifyDataSetChanged()
        }

    }

    /**
     * Uses the same zip pattern. The combiner stores both lists for showPage, and if either
     * request fails, handleError gets the error and showPage is skipped.
     */
    fun loadData() {
        Observable.zip(
            loadCoursewares(),
            loadHomeworks(),
            BiFunction<List<Courseware>, List<Homework>, String> { coursewares, homeworks ->
                this.coursewares = coursewares
                this.homeworks = homeworks
                ""
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Runs on the main thread via observeOn, after both lateinit lists are set.
                    showPage()
                }, {
                    handleError(it)
                }
            )
    }

}
