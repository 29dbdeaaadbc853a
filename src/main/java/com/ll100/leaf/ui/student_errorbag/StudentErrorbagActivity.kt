/*
 * Shows one subject's error bag for one semester as three tabbed pages, and offers redo and
 * strengthen actions from a popup menu. onSessionReady reads the subject, the summary and the
 * semester list from the intent extras. It matches the semester by id, builds the three page
 * fragments and the pager, then sends the account through updateAccount. updateAccount also runs
 * for every User received on the event bus, which keeps the VIP warning and all three fragments on
 * the same account. The popup actions open SelectQuestionContainerActivity only for a subscribed
 * account; otherwise they show ParentReminderDialog.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import viewbinding.bindView
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.utils.EventBusHelper
import com.ll100.leaf.model.SubjectSummary as ErrorbagStatsBySemesters
import com.ll100.leaf.model.Campaign as Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.User
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf

@Version(R.layout.fragment_errorbag_container)
class StudentErrorbagActivity : AccountActivity() {

    /**
     * All three fragments are created in onSessionReady before updateAccount first runs;
     * updateAccount and the pager adapter read them, so using either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var errorbagUnitModuleFragment: StudentErrorbagFragment
    lateinit var errorbagTextbookFragment: ErrorbagTextbookFragment
    lateinit var errorbagCategoryListFragment: ErrorbagFragment

    val vipWarningView: VipWarningView by bindView(R.id.errorbag_vip_warning)
    val viewPager: ViewPager by bindView(R.id.errorbag_viewpager)
    val tabLayout: TabLayout by bindView(R.id.errorbag_tab_layout)
    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Replaced on every updateAccount; the popup click handlers read it when clicked, so they
     * check the latest account.
     */
    lateinit var account: User
    lateinit var statistic: ErrorbagStatsBySemesters
    /**
     * Filled only from the "semesters" intent extra; it is used just to look up the current
     * semester.
     */
    private var _semesters: List<Semester> = ArrayList()
    lateinit var subject: Subject
    /**
     * Stays null when no listed semester has the summary's semesterId; the title then falls back
     * to a fixed label, and the redo/strengthen extras leave out "semester".
     */
    private var semester: Semester? = null

    /**
     * Hides the warning for a subscriber; otherwise the view gets both the given user and
     * this.currentUser with the subject's code.
     */
    private fun refreshVipWarning(currentUser: User) {
        val ticketCode = subject.ticketCode

        if (currentUser.subscribed(ticketCode)) {
            vipWarningView.visibility = View.GONE
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.showUnavailableWarning(currentUser, this.currentUser, ticketCode, this)
        }
    }

    private fun showAddPopup() {
        val popupWindow = PopupWindow(this)
        val view = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        popupWindow.contentView = view

        popupWindow.width = RelativeLayout.LayoutParams.WRAP_CONTENT
        popupWindow.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        // A fully transparent background colour, so only the inflated content is seen.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))

        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true

        // Dims this window to alpha 0.9 while the popup is up; the dismiss listener sets alpha
        // back to 1, so every way of dismissing restores the window.
        val lp = window.attributes
        lp.alpha = 0.9f
        window.attributes = lp

        popupWindow.setOnDismissListener {
            val attribute = window.attributes
            attribute.alpha = 1f
            window.attributes = attribute
        }

        // Anchored below menuButton and shifted 150 px to the left.
        popupWindow.showAsDropDown(menuButton, -150, 0)

        val repeat = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)!!
        val strengthen = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)!!
        // The code is captured once when the popup opens, while the account is read again on each
        // click.
        val ticketCode = subject.ticketCode
        repeat.setOnClickListener {
            if (account.subscribed(ticketCode)) {
                popupWindow.dismiss()
                openRedo()
            } else {
                ParentReminderDialog(this, currentUser, account, ticketCode).show()
            }
        }
        strengthen.setOnClickListener {
            if (account.subscribed(ticketCode)) {
                popupWindow.dismiss()
                openStrengthen()
            } else {
                ParentReminderDialog(this, currentUser, account, ticketCode).show()
            }
        }
    }

    /**
     * The field is set first so that later click handlers see the new account; the fragments must
     * already exist, because each one is handed the account here.
     */
    private fun updateAccount(account: User) {
        this.account = account

        refreshVipWarning(account)
        errorbagUnitModuleFragment.account = account
        errorbagTextbookFragment.bindAccount(account)
        errorbagCategoryListFragment.onAccountReady(account)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The extras go to SelectQuestionContainerActivity; for example, with a null semester they
     * carry type, currentPosition, subject, menuString and intentInBottomOutBottom, but no
     * "semester" key.
     */
    private fun openRedo() {
        val properties = Bundle()
        arrayOf<Pair<String, Any?>>(
            "type" to "redo",
            "currentPosition" to viewPager.currentItem,
            "semester" to semester,
            "subject" to subject,
            "menuString" to "开始重做"
        ).forEach {
            // null values are left out of the extras
            if (it.second != null) {
                // Each non-null pair becomes a one-entry Bundle via anko's bundleOf, which is then
                // merged into properties.
                properties.putAll(bundleOf(it.first to it.second!!))
            }
        }
        properties.putBoolean("intentInBottomOutBottom", true)

        startActivity(Intent(this, SelectQuestionContainerActivity::class.java).putExtras(properties))
        // Slides the new screen in from the bottom with no exit animation for this one.
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    /**
     * The same as openRedo except for the "strengthen" type and its own menu label.
     */
    private fun openStrengthen() {
        val properties = Bundle()
        arrayOf<Pair<String, Any?>>(
            "type" to "strengthen",
            "currentPosition" to viewPager.currentItem,
            "semester" to semester,
            "subject" to subject,
            "menuString" to "开始强化"
        ).forEach {
            // null values are left out of the extras
            if (it.second != null) {
                properties.putAll(bundleOf(it.first to it.second!!))
            }
        }
        properties.putBoolean("intentInBottomOutBottom", true)

        startActivity(Intent(this, SelectQuestionContainerActivity::class.java).putExtras(properties))
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
    }

    /**
     * May throw AccountInvalidException, as declared.
     */
    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        EventBusHelper.instance.registerSubscriber(this)

        account = requireStudent()

        // These casts throw if an extra is missing or of another type, so callers must supply
        // subject, errorbagStatistic and semesters.
        subject = intent.getSerializableExtra("subject") as Subject
        statistic = intent.getSerializableExtra("errorbagStatistic") as ErrorbagStatsBySemesters
        // The cast to List<Semester> is unchecked, so element types are not verified here.
        _semesters = intent.getSerializableExtra("semesters") as List<Semester>

        // Takes the first semester whose id equals the summary's semesterId, or null if none
        // matches.
        semester = _semesters.find { it.id == statistic.semesterId }

        setToolbarTitle(semester?.title ?: "本学期")

        errorbagUnitModuleFragment = StudentErrorbagFragment.newInstance(semester, subject)
        errorbagTextbookFragment = ErrorbagTextbookFragment.newInstance(semester, subject)
        errorbagCategoryListFragment = ErrorbagFragment.newInstance(semester, subject)

        // The adapter and tabs are wired only when the pager has no adapter yet, so they are never
        // set up twice.
        if (viewPager.adapter == null) {
            viewPager.adapter = ErrorbagPagerAdapter(supportFragmentManager)
            tabLayout.setupWithViewPager(viewPager)
        }

        // This must come after the fragments are created above, since updateAccount passes the
        // account to each of them.
        updateAccount(account)
        setMenuAction("强化") {
            showAddPopup()
        }
    }


    /**
     * Any User posted on the bus is applied through updateAccount, just as on first setup.
     */
    @Subscribe
    fun onEventMainThread(account: User) {
        updateAccount(account)
    }

    //导航栏点击页面切换
    inner class ErrorbagPagerAdapter(fm: FragmentManager): androidx.fragment.app.FragmentPagerAdapter(fm) {

        /**
         * The three titles fix the page count at 3; getItem maps 0 and 1 to their fragments and
         * any other position to the category list.
         */
        private val mTitles = arrayOf("同步", "综合", "题型")

        override fun getCount(): Int {
            return mTitles.size
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> errorbagUnitModuleFragment
                1 -> errorbagTextbookFragment
                else -> errorbagCategoryListFragment
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitles[position]
        }

        override fun saveState(): Parcelable? {
            return null
        }

    }

}
