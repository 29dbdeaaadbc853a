/*
 * Hosts three homework list pages in a ViewPager with tabs, and keeps the unconfirmed tab's badge
 * in step with UnconfirmedSummary events from EventBus. onViewReady registers the fragment, builds
 * the pager from an ordered map of filter key to tab title, and wires the publish text to open
 * ClazzListActivity; onDestroy unregisters it. A summary event redraws the badge when no summary
 * is held or when the unconfirmed count changes. The two placeholder events clear the held
 * summary, so the next summary always redraws. lastUpdated is reset on a count change and on each
 * placeholder event.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.UnconfirmedSummary
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.TeacherMainActivity
import com.ll100.leaf.utils.EventBusHelper
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime

@Version(R.layout.fragment_teacher_homework_container)
class TeacherHomeworkContainerFragment : BaseFragment() {

    val viewPager: ViewPager by bindView(R.id.teacher_homework_view_pager)
    val tabLayout: TabLayout by bindView(R.id.homework_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val publishTextView: TextView by bindView(R.id.publish_text_view)

    /**
     * Set in onViewReady and must not be read before the views are set up.
     */
    lateinit var recycleAdapter: HomeworkPagerAdapter
    /**
     * Starts at creation time; only this class can write it.
     */
    var lastUpdated = DateTime.now()
        private set
    /**
     * Null until the first summary arrives and again after a placeholder event; updateTabBadge
     * treats null as a count of zero.
     */
    private var unconfirmedSummary: UnconfirmedSummary? = null

    /**
     * Tab 1 is the unconfirmed page from the linkedMapOf order in onViewReady. Reordering the pages
     * would badge the wrong tab.
     */
    fun updateTabBadge() {
        var tab = tabLayout.getTabAt(1)!!
        tab.run {
            // With no summary the count is 0, so the badge is removed.
            val count = unconfirmedSummary?.unconfirmedHomeworksCount ?: 0
            if (count > 0) {
                text = "待批改 "
                // Reading orCreateBadge attaches a badge to the tab if it has none.
                orCreateBadge
            } else {
                text = "待批改"
                removeBadge()
            }
        }
    }

    /**
     * Unregisters here to match the registration in onViewReady, so events never reach a destroyed
     * fragment.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: UnconfirmedSummary) {
        // With a summary held, only a different count is applied. The first summary after null is
        // always applied but leaves lastUpdated unchanged.
        unconfirmedSummary?.let {
            if (event.unconfirmedHomeworksCount != it.unconfirmedHomeworksCount) {
                lastUpdated = DateTime.now()
                unconfirmedSummary = event
                updateTabBadge()
            }
        } ?: kotlin.run {
            unconfirmedSummary = event
            updateTabBadge()
        }
    }

    override fun onVisible() {
        (activity as TeacherMainActivity).run {
            setStatusBarColor(ContextCompat.getColor(hostActivity(), R.color.white))
        }
        super.onVisible()
    }

    override fun onViewReady() {
        EventBusHelper.registerSubscriber(this)
        publishTextView.setOnClickListener {
            // Starts the activity for a result with request code 0, then applies the slide-in
            // animation.
            startActivityForResult(hostActivity().intentFor<ClazzListActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0)
            hostActivity().overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
        }
        // Insertion order sets the tab indices: 0 is focusable, 1 is unconfirmed and 2 is titled
        // 全部. Each key becomes the argument of its HomeworkListFragment.
        val pages = linkedMapOf(
            "focusable" to "关注",
            "unconfirmed" to "待批改",
            "" to "全部"
        )
        recycleAdapter = HomeworkPagerAdapter(childFragmentManager, pages)
        viewPager.adapter = recycleAdapter
        // A limit of 3 with three pages keeps every page alive once it has been created.
        viewPager.offscreenPageLimit = 3

        // This creates the tabs from getPageTitle, so getTabAt(1) can only succeed after this
        // call.
        tabLayout.setupWithViewPager(viewPager)
        publishTextView.visibility = View.VISIBLE

        val waitTab = tabLayout.getTabAt(1)!!
        for (i in 0..tabLayout.getChildCount()) {
            val tabView = tabLayout.getChildAt(i)
            if (tabView is ViewGroup) {
                // With clipping off, content drawn past a tab view's bounds stays visible.
                tabView.clipChildren = false
            }
        }
    }

    @Subscribe
    fun onEventMainThread(event: TeacherWorkoutPlaceholder) {
        // Clearing the summary makes the next UnconfirmedSummary take the null branch and redraw
        // the badge, even if the count has not changed.
        lastUpdated = DateTime.now()
        unconfirmedSummary = null
    }

    @Subscribe
    fun onEventMainThread(workathonPublished: WorkoutPlaceholder) {
        lastUpdated = DateTime.now()
        unconfirmedSummary = null
    }

    /**
     * Creates every page fragment up front, one per map entry, and returns the same instance for
     * its position. Titles come from the map values in the same order.
     */
    inner class HomeworkPagerAdapter(fm: FragmentManager, private val pages: LinkedHashMap<String, String>) :
        FragmentPagerAdapter(fm) {
        private val homePages: List<HomeworkListFragment> = pages.entries.map { HomeworkListFragment.newInstance(it.key) }

        override fun getCount(): Int {
            return homePages.size
        }

        override fun getItem(position: Int): Fragment {
            return homePages[position] as Fragment
        }

        override fun getPageTitle(position: Int): CharSequence {
            return pages.entries.toList()[position].value
        }
    }
}
