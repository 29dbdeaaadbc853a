/*
 * Hosts the student's main screen: a bottom navigation bar whose items switch a view pager between
 * homework, study, an optional error bag and a personal page, in that order. onSessionReady builds
 * the page list, picks the matching menu, starts on the study page and sets up the badges.
 * Event-bus handlers keep the personal-page badge in step with unread notices and send workout
 * events to the error bag page. Homework snapshots from the bus pass through a subject whose
 * pipeline works out the homework badge count. The subscriber is registered when the session
 * starts and unregistered in onDestroy.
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
import com.ll100.leaf.model.PagedResponse
import com.ll100.leaf.model.User
import com.ll100.leaf.model.HomeworkSnapshot as WorkathonerInfoCountEvent
import com.ll100.leaf.request.WorkathonerInfosRequest
import com.ll100.leaf.route.AccountUpgradeChecker
import com.ll100.leaf.ui.common.account.BindPhonePrompt
import com.ll100.leaf.ui.common.account.WechatBindDialog
import com.ll100.leaf.ui.common.other.AndroidVersionChecker
import com.ll100.leaf.ui.common.school.CityGradeDialog
import com.ll100.leaf.ui.common.widget.MainViewPager
import com.ll100.leaf.ui.common.widget.NoticeDialog
import com.ll100.leaf.ui.student_errorbag.StudentErrorbagTabFragment
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_taught.StudentStudyFragment
import com.ll100.leaf.ui.student_workout.HomeworkContainerFragment
import com.ll100.leaf.ui.student_workout.StudentWorkoutMarker
import com.ll100.leaf.utils.EventBusHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.PublishSubject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import viewbinding.bindView

@Version(R.layout.activity_main)
class StudentMainActivity : AccountActivity(), BindPhonePrompt, BottomNavigationView.OnNavigationItemSelectedListener {
    val viewPager by bindView<MainViewPager>(R.id.main_tab_content)

    val bottomNavigationView by bindView<BottomNavigationView>(R.id.main_tab)

    /**
     * Holds the pages in pager order. The adapter reads this same list, so its size and order
     * decide which index each navigation item maps to.
     */
    private val fragments = mutableListOf<Fragment>()
    /**
     * A PublishSubject does not replay, so only snapshots that arrive after
     * observeHomeworkBadgeCount subscribes reach the badge.
     */
    private val workathonerInfoSubject = PublishSubject.create<WorkathonerInfoCountEvent>()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        EventBusHelper.registerSubscriber(this)

        val currentUser = requireStudent()

        // Clearing first keeps the list to just the pages built below if this runs again on the
        // same instance.
        fragments.clear()
        fragments.add(HomeworkContainerFragment())
        fragments.add(StudentStudyFragment())

        // The error bag page and its menu item are added or left out together, so the menu and the
        // page list both have four entries, or both have three.
        val errorBagHidden = isErrorBagHidden(currentUser)
        if (!errorBagHidden) {
            fragments.add(StudentErrorbagTabFragment())
        }
        fragments.add(MainContainerFragment())

        if (!errorBagHidden) {
            bottomNavigationView.inflateMenu(R.menu.student_main_menu)
        } else {
            bottomNavigationView.inflateMenu(R.menu.student_main_menu_without_errorbag)
        }
        bottomNavigationView.setOnNavigationItemSelectedListener(this)
        bottomNavigationView.selectedItemId = R.id.student_study

        viewPager.adapter = StudentPagerAdapter(supportFragmentManager, fragments)
        // Setting the limit to the page count keeps every page alive while the user switches tabs,
        // so none is rebuilt.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.currentItem = 1
        // Sets the personal-page badge once from the current user; later User events on the bus
        // update it.
        onEventMainThread(currentUser)
        NoticeDialog.showFirstNoticeDialog(this)

        CityGradeDialog.showIfNeeded(this, currentUser)
        WechatBindDialog.checkWechatBinding(this, userSession)

        // After one second, promptBindPhoneIfNeeded asks the user to bind a phone if the account
        // calls for it.
        Handler().postDelayed({
            refreshAccount(this, requireAccount())
        }, 1000L)

        observeHomeworkBadgeCount()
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
        // Requires studentExtra to be non-null. A badge with no number marks any unread notices.
        if (account.studentExtra!!.unreadedNoticesCount > 0) {
            bottomNavigationView.getOrCreateBadge(R.id.student_me)
        } else {
            bottomNavigationView.removeBadge(R.id.student_me)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.student_homework -> viewPager.currentItem = 0
            R.id.student_study -> viewPager.currentItem = 1
            R.id.student_errorbag -> viewPager.currentItem = 2
            // The "me" page is always the last one: index 2 when the error bag is hidden, else 3.
            R.id.student_me -> viewPager.currentItem = fragments.size - 1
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

    /**
     * The error bag is hidden only when personal purchase is not allowed and the membership has
     * expired. Either condition alone keeps it visible.
     */
    fun isErrorBagHidden(account: User): Boolean {
        return !account.allowPersonalPurchase() && account.isMemberExpired
    }

    fun observeHomeworkBadgeCount() {
        // distinct remembers every key seen for the life of the subscription. A snapshot whose
        // fetch time and counts match any earlier one is dropped, not just one that repeats the
        // last.
        workathonerInfoSubject
            .distinct(EventKeyMapper)
            .flatMap(Function {
                // For filtered snapshots the count comes from a new request instead of the
                // snapshot's total. The limit of 1 keeps that page small, since only the
                // response's counts are read.
                if (it.filtered) {
                    val infosRequest = WorkathonerInfosRequest()
                    infosRequest.prepare()
                    infosRequest.setLimit(1)
                    request(infosRequest).map(HomeworkCountMapper)
                } else {
                    Observable.just(it.total)
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { showHomeworkBadge(it) }, ErrorIgnorer)
    }

    @Subscribe
    fun onEventMainThread(event: WorkathonerInfoCountEvent) {
        workathonerInfoSubject.onNext(event)
    }

    @Subscribe
    fun onEventMainThread(event: StudentWorkoutMarker) {
        // The error-bag page, when present, is at index 2; instantiateItem returns the fragment
        // already held by the pager, which is then told to reload.
        if (fragments.getOrNull(2) !is StudentErrorbagTabFragment) return
        viewPager.currentItem = 2
        val item = viewPager.adapter?.instantiateItem(viewPager, 2)
        (item as StudentErrorbagTabFragment).loadData()
    }

    /**
     * For example, 2 unrevised plus 3 unfinished papers put 5 on the homework item; a count of
     * zero removes the badge.
     */
    private fun showHomeworkBadge(count: Int) {
        if (count > 0) {
            val badgeDrawable = bottomNavigationView.getOrCreateBadge(R.id.student_homework)
            badgeDrawable.number = count
        } else {
            bottomNavigationView.removeBadge(R.id.student_homework)
        }
    }

    private object EventKeyMapper : Function<WorkathonerInfoCountEvent, String> {
        override fun apply(t: WorkathonerInfoCountEvent): String {
            return t.fetchedAt.toString() + "-" + t.counts.toString()
        }
    }

    private object HomeworkCountMapper : Function<PagedResponse, Int> {
        override fun apply(response: PagedResponse): Int {
            return countPendingHomework(response)
        }

        private fun countPendingHomework(response: PagedResponse): Int {
            return response.unrevisedHomeworkPapersCount() + response.unfinishedHomeworkPapersCount()
        }
    }

    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(t: Throwable) = Unit
    }

    /**
     * Returns the prebuilt instances from the list instead of creating new ones.
     * FragmentPagerAdapter calls getItem only for a position it holds no fragment for.
     */
    inner class StudentPagerAdapter(fm: FragmentManager, private val mainFragments: List<Fragment>) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return mainFragments.size
        }

        override fun getItem(position: Int): Fragment {
            return mainFragments[position]
        }
    }
}
