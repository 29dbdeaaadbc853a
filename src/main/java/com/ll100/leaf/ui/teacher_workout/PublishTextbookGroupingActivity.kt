/*
 * Lets a teacher browse a textbook's coursewares in tabs split by each courseware's grouping,
 * while keeping a list of chosen coursewares. onSessionReady reads an optional unit filter from
 * the intent and triggers onRefresh. onRefresh fetches the courseware list and the class's
 * homework list in parallel, and only then calls showGroupedCoursewares. That method groups and
 * orders the coursewares and gives each group to one page of PagerAdapter. Back navigation returns
 * the chosen list to the caller as an activity result.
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
import com.ll100.leaf.api.model.CoursewareGrouping
import com.ll100.leaf.model.Courseware as Homework
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.Unit2 as TextbookUnit
import com.ll100.leaf.request.CoursewareListRequest
import com.ll100.leaf.request.TeacherHomeworkListRequest
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

@Version(R.layout.fragment_teacher_workathon_textbook_grouping_list)
class PublishTextbookGroupingActivity : TextbookCoursewareActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set together with homeworks only inside the zip in onRefresh. Reading either before that
     * first load completes throws, so showGroupedCoursewares must run only after it.
     */
    lateinit var coursewares: List<Courseware>
    /**
     * Read from the intent in onSessionReady; when null, both requests send a null tag list.
     */
    private var filterUnit: TextbookUnit? = null
    lateinit var homeworks: List<Homework>

    /**
     * Builds one FragmentStatePagerAdapter page per grouping. Every page gets the same schoolbook,
     * textbook, homeworks and chosen list, plus only its own group's coursewares.
     */
    inner class PagerAdapter(
            fm: FragmentManager,
            private val schoolbook: Schoolbook,
            private val textbook: Textbook,
            private val homeworks: List<Homework>,
            private val choseCoursewares: ArrayList<ChoseCourseware>,
            private val groupedCoursewares: List<Pair<String, List<Courseware>>>

    ) : androidx.fragment.app.FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return groupedCoursewares.size
        }

        override fun getItem(position: Int): Fragment {
            return PublishTextbookFragment2.newInstance(schoolbook, textbook, homeworks, choseCoursewares, groupedCoursewares[position].second)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return groupedCoursewares[position].first.toString()
        }
    }

    override fun onRefresh() {
        // zip waits for both requests, stores both lists and emits a throwaway string only to
        // signal completion. If either request fails, the error branch stops the spinner and shows
        // the error instead.
        Observable.zip(loadCoursewares(), loadCoursewaresAndHomeworksSource(), BiFunction<List<Courseware>, List<Homework>, String> { courseware, homework ->
            coursewares = courseware
            homeworks = homework
            ""
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showGroupedCoursewares()
                }, {
                    swipeRefreshLayout.isRefreshing = false
                    showError(it)
                })
    }

    /**
     * Null groupings become "其它", and groups are sorted by their index in
     * CoursewareGrouping.orderedNames(), with unlisted names mapped to 999. groupBy keeps
     * first-seen order and the sort is stable, so unlisted groups keep that order. E.g. ordered
     * names [A, B] and groups seen as C, B, D give tabs B, C, D.
     */
    fun showGroupedCoursewares() {
        swipeRefreshLayout.isRefreshing = false

        val alreadyChoseCourseware = choseCoursewares.map { it.courseware }
        // 不在预设顺序中的分组排在最后
        val filteredCoursewares = coursewares.groupBy { it.grouping ?: "其它"}.toList().sortedWith(compareBy { CoursewareGrouping.orderedNames().indexOf(it.first).let { index -> if (index == -1) 999 else index } })

        // Hides the recycler container and shows the tab-and-pager container.
        recycleContainerView.setVisibility(View.GONE)
        containerLayout.setVisibility(View.VISIBLE)

        // Linking before the adapter is assigned works because setupWithViewPager listens for
        // adapter changes and rebuilds the tabs when one is set.
        tabLayout.setupWithViewPager(viewPager)
        // A fresh adapter is built on every refresh, so each pull-to-refresh replaces all pages.
        viewPager.adapter = PagerAdapter(supportFragmentManager, schoolbook, textbook, homeworks, choseCoursewares, filteredCoursewares)

        viewPager.adapter?.notifyDataSetChanged()
    }

    fun loadCoursewares(): Observable<ArrayList<Courseware>> {
        val request = CoursewareListRequest()
        request.setPath()
        request.setFilter(filter)
        request.setTagList(filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        // Caps the result at 400 coursewares for this textbook and the optional unit tags.
        request.setLimit(400)

        return request(request)
    }

    /**
     * Fetches the current class's homeworks with the same filter, tags, textbook and 400 cap as
     * loadCoursewares.
     */
    fun loadCoursewaresAndHomeworksSource(): Observable<ArrayList<Homework>> {
        val request = TeacherHomeworkListRequest()
        request.setEndpoint()
        request.setFilter(filter)
        request.setClazzId(clazz.id)
        request.setTagList(filterUnit?.tagList)
        request.setTextbookId(textbook.id)
        request.setLimit(400)

        return request(request)
    }

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // as? yields null when the extra is missing or is not a unit.
        filterUnit = intent.getSerializableExtra("filterUnit") as? TextbookUnit

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting defers the spinner and the first load to the view's message queue, after the
        // current setup pass.
        swipeRefreshLayout.post{ swipeRefreshLayout.isRefreshing = true; onRefresh()}
        // Runs right away, before either request returns.
        updateChosenSummary(choseCoursewares)
    }

    override fun onBackPressed() {
        // The result is set before super, so it is in place when the default back handling
        // finishes the activity.
        val intent = Intent()
        intent.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.choseCoursewaresResultCode, intent)
        super.onBackPressed()
    }
}
