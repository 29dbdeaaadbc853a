/*
 * Shows a textbook's coursewares as swipeable tabs, one tab per grouping label. Once the session
 * is ready, the refresh spinner is started and onRefresh fetches the courseware list and the
 * textbook's progress records in parallel. Both results are zipped into the activity's coursewares
 * and the inherited statistics list. On the main thread, setupViewPager then indexes progress by
 * courseware id, groups the coursewares and installs a new pager adapter whose pages are
 * StudyGroupingFragment instances. A tap on a courseware in any page is routed to openCourseware.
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
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.request.CoursewareListRequest2
import com.ll100.leaf.request.TextbookStatRequest
import viewbinding.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@Version(R.layout.activity_study_grouping)
class TextbookByGroupingActivity : StudyTextbookActivity(), SwipeRefreshLayout.OnRefreshListener {

  /**
   * Page i shows the i-th entry of groupedCoursewares: its first value is the tab title and its
   * second is the page's coursewares. The same progress mapping and click callback are handed to
   * every page.
   */
  inner class GroupingPagerAdapter(
    fm: FragmentManager,
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    private val groupedCoursewares: List<Pair<String, List<Courseware2>>>,
    coursewares: ArrayList<Courseware2>,
    private val answerSheetMapping: Map<Long, CoursewareProgress>,
    private val onItemClicked: (courseware: Courseware2) -> Unit
  ) : FragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
      return groupedCoursewares.size
    }

    override fun getItem(position: Int): Fragment {
      val coursewares = groupedCoursewares[position].second
      return StudyGroupingFragment.create(schoolbook, textbook, coursewares
          , answerSheetMapping, onItemClicked)
    }

    override fun getPageTitle(position: Int): CharSequence? {
      return this.groupedCoursewares[position].first
    }
  }


  private val viewPager: ViewPager by bindView(R.id.text_viewpager)
  private val tabLayout: TabLayout by bindView(R.id.text_tab_layout)

  val coursewares = ArrayList<Courseware2>()
  private var answerSheetMapping: Map<Long, CoursewareProgress> = HashMap()

  override fun onSessionReady(bundle: Bundle?) {
    super.onSessionReady(bundle)
    setStatusBarColor(ContextCompat.getColor(this, R.color.white))
    swipeRefreshLayout.setOnRefreshListener(this)
    // Setting isRefreshing in code does not fire the refresh listener, so onRefresh is called by
    // hand after the spinner is shown.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    // zip waits until both requests have emitted. If either one fails, showError runs, the old
    // pager is left as it was, and doFinally still hides the spinner.
    Observable.zip(
        fetchCoursewares(),
        fetchAnswerSheets(),
        BiFunction<List<Courseware2>, List<CoursewareProgress>, Boolean> { coursewaresV3, answerSheets ->
          this.coursewares.clear()
          // The lambda's value is the Boolean returned by the last addAll, which is what satisfies
          // the BiFunction's Boolean result type; the emitted value itself is ignored.
          this.coursewares.addAll(coursewaresV3)
          this.statistics.clear()
          this.statistics.addAll(answerSheets)
        })
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe({
          setupViewPager()
        }, {
          showError(it)
        })
  }

  fun setupViewPager() {
    // If two progress records share a coursewareId, associateBy keeps the later one.
    answerSheetMapping = statistics.associateBy { it.coursewareId }
    // Coursewares with a null grouping go under the fallback label. groupBy keeps keys in
    // first-seen order, so the groupings A, null, A, B give the tabs A, 其它, B.
    val groupedModules = this.coursewares.groupBy { it.grouping ?: "其它" }.toList()
    tabLayout.setupWithViewPager(viewPager)
    // A new adapter is built on each refresh, so each page is created from the latest data.
    viewPager.adapter = GroupingPagerAdapter(supportFragmentManager, schoolbook3, textbook, groupedModules, coursewares, answerSheetMapping) {
      openCourseware(it)
    }
    viewPager.adapter?.notifyDataSetChanged()
  }

  fun fetchCoursewares(): Observable<ArrayList<Courseware2>> {
    val params = CoursewareListRequest2()
    params.setCoursewaresPath()
    params.setTextbookId(textbook.id)
    params.setLimit(400)
    return request(params)
  }

  fun fetchAnswerSheets(): Observable<ArrayList<CoursewareProgress>> {
    val params = TextbookStatRequest()
    params.setEndpoint()
    params.setTextbookId(textbook.id)
    return request(params)
  }

}
