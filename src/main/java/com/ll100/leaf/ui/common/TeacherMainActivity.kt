/*
 * Hosts the teacher's main screen: a bottom navigation bar whose five items switch a view pager
 * between homework, study, error bag, question cart and personal pages. onSessionReady inflates
 * the menu, attaches an adapter that creates each page by its position, starts on the study page
 * and sets the first badges. Event-bus handlers refresh the personal-page badge from unread
 * notices and the cart badge from the session's selected question ids. The subscriber is
 * registered when the session starts and unregistered in onDestroy.
 */
package com.ll100.leaf.ui.common

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import app.metadata.Version
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.User
import com.ll100.leaf.route.AccountUpgradeChecker
import com.ll100.leaf.ui.common.account.BindPhonePrompt
import com.ll100.leaf.ui.common.other.AndroidVersionChecker
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.teacher_cart.CartRefreshEvent
import com.ll100.leaf.ui.teacher_cart.TeacherCartFragment
import com.ll100.leaf.ui.teacher_errorbag.TeacherErrorbagFragment
import com.ll100.leaf.ui.teacher_me.MainContainerFragment
import com.ll100.leaf.ui.teacher_taught.TeacherStudyFragment
import com.ll100.leaf.ui.teacher_workout.TeacherHomeworkContainerFragment
import com.ll100.leaf.utils.EventBusHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import viewbinding.bindView

@Version(R.layout.activity_main)
class TeacherMainActivity : AccountActivity(), BindPhonePrompt, BottomNavigationView.OnNavigationItemSelectedListener {
    val viewPager by bindView<MainViewPager>(R.id.main_tab_content)

    val bottomNavigationView by bindView<BottomNavigationView>(R.id.main_tab)

    /**
     * The badge number is the count of selected cart question ids. For example, three selected ids
     * show 3, while a missing set counts as zero and removes the badge.
     */
    private fun showCartBadge() {
        val count = userSession.selectedCartQuestionIds.get()?.size ?: 0
        if (count > 0) {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.teacher_cart)
            badge.number = count
        } else {
            bottomNavigationView.removeBadge(R.id.teacher_cart)
        }
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        EventBusHelper.registerSubscriber(this)

        bottomNavigationView.inflateMenu(R.menu.teacher_main_menu)
        viewPager.adapter = TeacherPagerAdapter(supportFragmentManager, tabCount)
        // Keeping every page offscreen means none of the five is destroyed when the user switches
        // tabs.
        viewPager.offscreenPageLimit = tabCount
        viewPager.currentItem = 1
        bottomNavigationView.selectedItemId = R.id.teacher_study
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        // Sets the personal-page badge once from the current teacher; later User events update it.
        onEventMainThread(requireTeacher())
        showCartBadge()
        // After one second, asks the user to bind a phone if the account calls for it.
        Handler().postDelayed({
            refreshAccount(this, requireAccount())
        }, 1000L)
        NoticeDialog.showFirstNoticeDialog(this)
    }

    override fun onBindPhoneRequired(activity: AccountActivity) {
        showBindPhoneDialog(activity)
    }

    fun refreshAccount(activity: AccountActivity, account: User) {
        promptBindPhoneIfNeeded(activity, account)
    }

    override fun onBackPressed() {
        exitOnDoubleBack()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(account: User) {
        // Requires teacherExtra to be non-null. A badge with no number marks any unread notices.
        if (account.teacherExtra!!.unreadedNoticesCount > 0) {
            bottomNavigationView.getOrCreateBadge(R.id.teacher_me)
        } else {
            bottomNavigationView.removeBadge(R.id.teacher_me)
        }
    }

    /**
     * These indices must match the order in TeacherPagerAdapter.getItem.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.teacher_homework -> viewPager.currentItem = 0
            R.id.teacher_study -> viewPager.currentItem = 1
            R.id.teacher_errorbag -> viewPager.currentItem = 2
            R.id.teacher_cart -> viewPager.currentItem = 3
            R.id.teacher_me -> viewPager.currentItem = 4
        }
        return true
    }

    /**
     * The version and upgrade checks run on every resume, before the superclass call.
     */
    override fun onResume() {
        if (currentUser.needsVersionCheck()) {
            AndroidVersionChecker.showLowVersionWarning(this)
        }
        AccountUpgradeChecker(this).checkUpgrade()
        super.onResume()
    }

    @Subscribe
    fun onEventMainThread(cartQuestionSelectChanged: CartRefreshEvent) {
        // Recounts from the session's current selection; the event's own contents are not read.
        showCartBadge()
    }

    inner class TeacherPagerAdapter(fm: FragmentManager, private var pageCount: Int) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return pageCount
        }

        /**
         * Builds a new fragment for each position, and any index of 4 or more falls through to the
         * personal page. getItem is called only when the pager holds no fragment for that
         * position.
         */
        override fun getItem(i: Int): Fragment {
            return when (i) {
                0 -> TeacherHomeworkContainerFragment()
                1 -> TeacherStudyFragment()
                2 -> TeacherErrorbagFragment()
                3 -> TeacherCartFragment()
                else -> MainContainerFragment()
            }
        }
    }

    companion object {
        /**
         * Every instance shares this value. Both the adapter's page count and the offscreen limit
         * come from it, so it has to stay at five to match the menu and the getItem branches.
         */
        private var tabCount = 5
    }
}
