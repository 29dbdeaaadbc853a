/*
 * Hosts the student homework list as three view-pager tabs (unfinished, unrevised, all) and a
 * subject filter popup. onInitialize builds the menu and pager and subscribes to bus events.
 * Picking a subject stores it in subject, clears homeworkSummary and asks the visible page to
 * refresh. HomeworkPaper and RevisionCompletedEvent clear the cached summary, and each
 * HomeworkSnapshot with new counts refreshes the badge on the unrevised tab.
 */
package com.ll100.leaf.ui.student_workout

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkSnapshot
import com.ll100.leaf.model2.Subject
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.StudentMainActivity
import com.ll100.leaf.utils.EventBusHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import viewbinding.bindView

@Version(R.layout.fragment_homework_container)
class HomeworkContainerFragment : BaseFragment() {
    val subjectFilter: ImageView by bindView(R.id.subject_filter)
    val viewPager: ViewPager by bindView(R.id.teacher_homework_view_pager)
    val tabLayout: TabLayout by bindView(R.id.homework_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    lateinit var recycleAdapter: WorkoutPagerAdapter
    lateinit var popupMenu: PopupMenu
    /**
     * Id of the checked filter item: 0 means all subjects, otherwise the subject's list index plus
     * one.
     */
    var selectedFilterId = 0
    var subject: Subject? = null
    var homeworkSummary: HomeworkSnapshot? = null
    /**
     * Reset to now whenever the filter changes or an event invalidates or replaces the summary.
     */
    var lastUpdated = DateTime.now()

    override fun onVisible() {
        (activity as StudentMainActivity).setStatusBarColor(ContextCompat.getColor(requireAccountActivity(), R.color.white))
        super.onVisible()
    }

    override fun onInitialize() {
        EventBusHelper.instance.registerSubscriber(this)

        val activity = requireAccountActivity()
        popupMenu = PopupMenu(activity, subjectFilter)
        requireAccountActivity().userSession.subjects.fetchDefault().subscribe { subjects ->
            if (subjects.size == 1) {
                subjectFilter.visibility = View.GONE
            } else {
                subjectFilter.setOnClickListener {
                    showFilterMenu(subjects)
                }
            }
        }.dispose()

        // Keys are the tab filter values and values are the titles; the linked map keeps insertion
        // order, so tab positions follow this order and the empty key means no filter.
        val tabs = linkedMapOf(
            "unfinished" to "未完成 ",
            "unrevised" to "待订正",
            "" to "全部"
        )
        subjectFilter.visibility = View.VISIBLE

        recycleAdapter = WorkoutPagerAdapter(childFragmentManager, tabs)
        viewPager.adapter = recycleAdapter
        // A limit of 3 keeps every one of the three pages alive while switching tabs.
        viewPager.offscreenPageLimit = 3
        tabLayout.setupWithViewPager(viewPager)
        // Turns off child clipping on each ViewGroup child of the tab layout, so their content may
        // draw past their bounds.
        for (i in 0..tabLayout.childCount) {
            val child = tabLayout.getChildAt(i)
            if (child is ViewGroup) {
                child.clipChildren = false
            }
        }
    }

    private fun showFilterMenu(subjects: ArrayList<Subject>) {
        // The menu is rebuilt on each open, so changed subjects show up and items are not
        // duplicated.
        popupMenu.menu.clear()
        popupMenu.inflate(R.menu.subject_filter_menu)
        // Item id 0 stands for "all subjects"; subject items use their index + 1
        val item = popupMenu.menu.add(R.id.filter_group, 0, 0, "全部")
        item.isCheckable = true
        for ((index, value) in subjects.withIndex()) {
            val item = popupMenu.menu.add(R.id.filter_group, index + 1, index + 1, value.name)
            item.isCheckable = true
        }

        // Restores the check mark on the last choice; findItem returns null if that id is no
        // longer in the menu.
        val selectedItem = popupMenu.menu.findItem(selectedFilterId)
        if (selectedItem != null) {
            selectedItem.isChecked = true
        }
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener { item ->
            if (item.itemId == 0) {
                subjectFilter.setImageDrawable(ContextCompat.getDrawable(requireAccountActivity(), R.drawable.ic_filter))
            } else {
                subjectFilter.setImageDrawable(ContextCompat.getDrawable(requireAccountActivity(), R.drawable.ic_filter_full))
            }
            item.isChecked = true
            selectedFilterId = item.itemId
            // Maps the item id back to a subject, e.g. id 2 gives subjects[1] and id 0 gives null.
            subject = if (selectedFilterId == 0) null else subjects[selectedFilterId - 1]

            lastUpdated = DateTime.now()
            homeworkSummary = null
            (recycleAdapter.fragments[viewPager.currentItem] as StudentWorkoutConstants).autoRefresh()

            true
        }
    }

    @Subscribe
    fun onEventMainThread(homeworkPaper: HomeworkPaper) {
        lastUpdated = DateTime.now()
        homeworkSummary = null
    }

    @Subscribe
    fun onEventMainThread(event: RevisionCompletedEvent) {
        lastUpdated = DateTime.now()
        homeworkSummary = null
    }

    @Subscribe
    fun onEventMainThread(event: HomeworkSnapshot) {
        // The first snapshot is always taken; later ones replace it only when counts differ, so
        // repeats do not move lastUpdated or redraw the badge.
        if (homeworkSummary == null) {
            homeworkSummary = event
            updateTabBadge()
        } else {
            if (event.counts != homeworkSummary!!.counts) {
                lastUpdated = DateTime.now()
                homeworkSummary = event
                updateTabBadge()
            }
        }
    }

    fun updateTabBadge() {
        // Index 1 is the "unrevised" tab, the second entry in the linked map built in onInitialize.
        val tabAt = tabLayout.getTabAt(1)!!
        // A missing summary counts as zero unrevised, so the badge is removed.
        if ((homeworkSummary?.unrevisedCount ?: 0) > 0) {
            tabAt.setText("待订正 ")
            tabAt.getOrCreateBadge()
        } else {
            tabAt.setText("待订正")
            tabAt.removeBadge()
        }
    }

    override fun onDestroy() {
        // Unregisters so bus events stop reaching this fragment once it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
