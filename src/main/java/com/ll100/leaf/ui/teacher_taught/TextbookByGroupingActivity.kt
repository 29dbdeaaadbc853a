/*
 * Shows a textbook's coursewares for a class as swipeable tabs, one tab per grouping value. A
 * refresh fetches the courseware list and the class's published homework list at the same time and
 * refills the activity's two lists. It then rebuilds the pager on the main thread. setupPager
 * links homeworks to coursewares by courseware id, reports the published and total counts to the
 * header, and gives each tab's coursewares to a fragment through GroupPagerAdapter. onSessionReady
 * starts the first refresh, and each swipe starts a new one.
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
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import viewbinding.bindView

@Version(R.layout.activity_teacher_study_grouping)
class TextbookByGroupingActivity : StudyActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Index of the last selected tab. The page listener sets it, and setupPager reapplies it after
     * each rebuild so a refresh keeps the user on the same tab.
     */
    var currentPage: Int = 0

    /**
     * onRefresh fills both lists before setupPager reads them. Each refresh clears and refills the
     * same list objects rather than replacing them.
     */
    val coursewares = ArrayList<Courseware2>()
    val homeworks = ArrayList<Courseware>()

    val viewPager: ViewPager by bindView(R.id.text_viewpager)

    val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

    /**
     * Requests up to 400 published homeworks for the current class and textbook. Each item carries
     * the coursewareId that setupPager uses to link it to a courseware.
     */
    fun fetchPublishedHomeworks(): Observable<ArrayList<Courseware>> {
        val req = TeacherHomeworkListRequest()
        req.setEndpoint()
        req.setClazzId(clazz.id)
        req.setTextbookId(textbook.id)
        req.setLimit(400)

        return request(req)
    }

    fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
        val req = CoursewareListRequest()
        req.setPath()
        req.setTextbookId(textbook.id)
        req.setLimit(400)

        return request(req)
    }

    override fun onRefresh() {
        // zip waits for one result from each request and pairs them. If either request fails, the
        // error goes to showError and setupPager is not called. doFinally stops the spinner on
        // both paths, and the success consumer ignores the Boolean returned by addAll.
        Observable.zip(fetchCoursewares(), fetchPublishedHomeworks(), object : BiFunction<List<Courseware2>, List<Courseware>, Boolean> {
            override fun apply(coursewares: List<Courseware2>, homeworks: List<Courseware>): Boolean {
                this@TextbookByGroupingActivity.coursewares.clear()
                this@TextbookByGroupingActivity.coursewares.addAll(coursewares)
                this@TextbookByGroupingActivity.homeworks.clear()
                return this@TextbookByGroupingActivity.homeworks.addAll(homeworks)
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

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner and the first load start after the layout is attached. Setting
        // isRefreshing by hand does not fire the refresh listener, so onRefresh is called
        // directly.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
    }

    fun setupPager() {
        val coursewareIds = coursewares.map { it.id }
        // Homeworks whose coursewareId matches no loaded courseware are dropped. Example:
        // coursewares 5, 7 and 9 with homeworks for 5, 5 and 7 give the mapping {5: two items, 7:
        // one item}, so the header shows 2 published out of 3.
        val matchedHomeworks = homeworks.filter { coursewareIds.contains(it.coursewareId) }

        val homeworkMapping = matchedHomeworks.groupBy { it.coursewareId }
        textbookHeaderView.showPublishedCount(homeworkMapping.size)
        textbookHeaderView.showTotalCount(coursewares.size)

        // Coursewares without a grouping are collected under a fallback tab
        val coursewareMapping = coursewares.groupBy { it.grouping ?: "其它" }
        // groupBy keeps first-appearance order, so the tabs follow the order in which each
        // grouping first shows up in the courseware list. Each pair holds a tab title and that
        // tab's coursewares.
        val names = coursewareMapping.toList()

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentPage = position
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        tabLayout.setupWithViewPager(viewPager)
        // The click handler looks up homeworks by the clicked courseware's id. It passes an empty
        // list when no homework was published for that courseware.
        viewPager.adapter = GroupPagerAdapter(supportFragmentManager, schoolbook, textbook, names, coursewares, homeworkMapping) {
            val homeworks = homeworkMapping[it.id] ?: arrayListOf()
            openCourseware(textbook, it, schoolbook, homeworks)
        }

        viewPager.adapter?.notifyDataSetChanged()
        // Restores the tab chosen before the refresh; on the first load this is 0.
        viewPager.setCurrentItem(currentPage)
    }

    /**
     * Builds one CoursewareListFragment per grouping when the pager asks for it. Every tab
     * receives the full homework mapping and the same click handler.
     */
    inner class GroupPagerAdapter(fm: FragmentManager,
                                  private val schoolbook: Schoolbook,
                                  private val textbook: Textbook,
                                  private val groupedCoursewares: List<Pair<String, List<Courseware2>>>,
                                  private val coursewares: ArrayList<Courseware2>,
                                  private val homeworkMapping: Map<Long, List<Courseware>>,
                                  private val onItemClicked: (courseware: Courseware2) -> Unit) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return groupedCoursewares.size
        }

        override fun getItem(position: Int): Fragment {
            val ids = groupedCoursewares[position].second.map { it.id }
            // Picks this group's courseware ids out of the activity's list in that list's order,
            // which yields the same items as the group's own list.
            val matchedCoursewares = coursewares.filter { ids.contains(it.id) }

            return CoursewareListFragment.create(
                schoolbook,
                textbook,
                matchedCoursewares,
                homeworkMapping,
                onItemClicked
            )
        }

        override fun getPageTitle(position: Int): CharSequence {
            return groupedCoursewares[position].first
        }
    }
}
