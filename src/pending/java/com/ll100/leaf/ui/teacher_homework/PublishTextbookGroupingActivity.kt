/*
 * Shows the current textbook's coursewares as tabbed pages, one page per grouping value, so the
 * teacher can pick coursewares. On start and on each swipe-to-refresh, coursewares and homeworks
 * are requested in parallel. When both arrive, showGroups buckets the coursewares by grouping,
 * orders the buckets with GroupOrderComparator and installs a new pager adapter. The shared
 * choseCoursewares list goes to every page fragment and is returned to the caller on back press.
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
import com.ll100.leaf.api.model.Grouping
import com.ll100.leaf.api.model.Homework
import com.ll100.leaf.api.model.Schoolbook
import com.ll100.leaf.api.model.Textbook
import com.ll100.leaf.api.model.TextbookUnit
import common.layout.annotation.LayoutId
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@LayoutId(R.layout.fragment_teacher_workathon_textbook_grouping_list)
class PublishTextbookGroupingActivity : SelectCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the launching intent. It is null when the extra is absent or not a TextbookUnit,
     * and then a null tag list is passed to both requests.
     */
    private var filterUnit: TextbookUnit? = null
    /**
     * Bumped before each new adapter is built, so every adapter gets item ids that differ from
     * those of earlier adapters.
     */
    private var pagerGeneration = 0
    lateinit var coursewares: List<Courseware>
    lateinit var homeworks: List<Homework>

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        setNavigationTitle("选择课件")
        setNavigationColor(ContextCompat.getColor(this, R.color.white))

        filterUnit = intent.getSerializableExtra("filterUnit") as? TextbookUnit

        swiper.setOnRefreshListener(this)
        // Posted so the indicator shows once the view is attached. onRefresh is called directly
        // because setting isRefreshing from code does not notify the listener.
        swiper.post {
            swiper.isRefreshing = true
            onRefresh()
        }
        publishing(choseCoursewares)
    }

    /**
     * Both requests share the scope, tag list and textbook filters and ask for 400 items per page;
     * only the homework request also narrows by institution.
     */
    fun loadCoursewares(): Observable<ArrayList<Courseware>> {
        val apiRequest = CoursewaresRequest()
        apiRequest.prepare()
        apiRequest.scope(filterCurrentScope)
        apiRequest.tagList(filterUnit?.tagList)
        apiRequest.textbookId(filterCurrentTextbook.id)
        apiRequest.perPage(400)
        return executeRequest(apiRequest)
    }

    fun loadHomeworks(): Observable<ArrayList<Homework>> {
        val apiRequest = HomeworksRequest()
        apiRequest.prepare()
        apiRequest.scope(filterCurrentScope)
        apiRequest.institutionId(filterCurrentInstitution.id)
        apiRequest.tagList(filterUnit?.tagList)
        apiRequest.textbookId(filterCurrentTextbook.id)
        apiRequest.perPage(400)
        return executeRequest(apiRequest)
    }

    override fun onBackPressed() {
        val intent = Intent()
        // The result must be set before super finishes the activity, or the caller would not
        // receive the updated selection.
        intent.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.resultCode(), intent)
        super.onBackPressed()
    }

    inner class GroupingPagerAdapter(fm: FragmentManager,
                                     private val schoolbook: Schoolbook,
                                     private val textbook: Textbook,
                                     private val homeworks: List<Homework>,
                                     private val choseCoursewares: ArrayList<ChoseCourseware>,
                                     private val groupedCoursewares: List<Pair<String, List<Courseware>>>) : FragmentPagerAdapter(fm) {

        /**
         * Captured once at construction, so showGroups must increment pagerGeneration before
         * creating the adapter.
         */
        private val generation = pagerGeneration

        override fun getCount() = groupedCoursewares.size

        /**
         * The generation goes in the high 32 bits and the position in the low bits, e.g.
         * generation 2, position 1 gives 8589934593. FragmentPagerAdapter tags fragments by item
         * id, so a new generation makes it build fresh fragments instead of reusing ones made from
         * the previous data.
         */
        override fun getItemId(position: Int): Long = (generation.toLong() shl 32) + position

        override fun getItem(i: Int) = GroupHomeworkFragment.newInstance(schoolbook, textbook, homeworks, choseCoursewares, groupedCoursewares[i].second)

        override fun getPageTitle(position: Int): CharSequence {
            return "${groupedCoursewares[position].first}"
        }
    }

    class GroupOrderComparator : Comparator<Pair<String, List<Courseware>>> {
        override fun compare(o1: Pair<String, List<Courseware>>, o2: Pair<String, List<Courseware>>): Int {
            // Groups listed in Grouping.sortOrder() sort by their index there, and unknown groups
            // get 999 and go last. For example, with order [A, B], the groups C, B, A become A, B,
            // C.
            val sortKey1 = Grouping.sortOrder().indexOf(o1.first).let {
                if (it == -1) 999 else it
            }
            val sortKey2 = Grouping.sortOrder().indexOf(o2.first).let {
                if (it == -1) 999 else it
            }

            // Ties return 0 and sortedWith is stable, so tied groups keep their first-appearance
            // order.
            return compareValues(sortKey1, sortKey2)
        }

    }

    fun showGroups() {
        swiper.isRefreshing = false

        val alreadyChosen = choseCoursewares.map { it.courseware }

        // LinkedHashMap keeps groups in the order of their first courseware, which decides ties in
        // the sort.
        val mapResult = LinkedHashMap<String, ArrayList<Courseware>>()
        for (courseware in coursewares) {
            val tag = courseware.grouping
            val list = mapResult.getOrPut(tag, { arrayListOf() })
            list.add(courseware)
        }
        val sortedList = mapResult.toList().sortedWith(GroupOrderComparator())

        admin_lock_layout.visibility = View.GONE
        main_layout.visibility = View.VISIBLE
        tabs.setupWithViewPager(pager)
        pagerGeneration++
        pager.adapter = GroupingPagerAdapter(supportFragmentManager, filterCurrentSchoolbook, filterCurrentTextbook, homeworks, choseCoursewares, sortedList)
        pager.adapter?.notifyDataSetChanged()
    }

    override fun onRefresh() {
        // zip waits for both requests. The combiner only stores the lists, and its string result
        // is ignored. If either request fails, handleError gets the error and showGroups is not
        // called.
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
                    // Runs on the main thread because of observeOn, after both lateinit lists are
                    // set.
                    showGroups()
                }, {
                    handleError(it)
                }
            )
    }

}
