/*
 * Shows a student's error-bag records one per page in a swipeable pager, filtered by the unit,
 * courseware and category ids passed in the launching intent. `onSessionReady` must run first: it
 * fills the lateinit fields, builds a paged list of answer sheets fetched 50 at a time, and
 * attaches the adapter, whose page count is the list's total. The selected page index is saved in
 * `userSession.unitPagesMapping` under `pageCachedKey` and restored on the next open. The menu
 * action opens a popup whose two entries build a new exam through different requests. On success
 * they launch `ExamPageActivity` and close this screen.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.PagedList
import com.ll100.leaf.model2.TitledItem as Heading
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.Subject
import com.ll100.leaf.request.ErrorbagRecordListRequest
import com.ll100.leaf.request.ErrorbagRedoExamRequest
import com.ll100.leaf.request.StrengthenExamRequest
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamSubmitFragment
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_errorbag_detail)
class RecordPageActivity : AccountActivity() {
    private var heading: Heading? = null
    lateinit var pageCachedKey: String

    lateinit var subject: Subject
    lateinit var errorbagRecordPaginations: PagedList<AnswerSheet>
    private var semester: Campaign? = null
    private val unitIds = ArrayList<Long>()
    private val coursewareIds = ArrayList<Long>()
    private val categoryIds = ArrayList<Long>()

    val viewPager: ScrollControlViewPager
        get() = findViewById(R.id.error_detail_viewpager)!!
    val countTextView: TextView
        get() = findViewById(R.id.error_detail_count)!!
    val currentNumTextView: TextView
        get() = findViewById(R.id.error_detail_current_num)!!
    val titleTextView: TextView
        get() = findViewById(R.id.error_detail_title)!!

    override fun onSessionReady(bundle: Bundle?) {
        super.onSessionReady(bundle)
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        setMenuAction("强化") {
            showPopupMenu()
        }

        // The `heading` and `subject` extras are cast without `?`, so they must be present.
        // `semester` and the three ids use `as?` and become null when absent.
        heading = intent.getSerializableExtra("heading") as Heading
        pageCachedKey = intent.getStringExtra("pageCachedKey")!!
        subject = intent.getSerializableExtra("subject") as Subject
        semester = intent.getSerializableExtra("semester") as? Campaign
        // Each filter list gets at most one id from the intent; when the extra is absent, the list
        // stays empty.
        val unitId = intent.getSerializableExtra("unitId") as? Long
        if (unitId != null) {
            unitIds.add(unitId)
        }
        val coursewareId = intent.getSerializableExtra("coursewareId") as? Long
        if (coursewareId != null) {
            coursewareIds.add(coursewareId)
        }
        val categoryId = intent.getSerializableExtra("categoryId") as? Long
        if (categoryId != null) {
            categoryIds.add(categoryId)
        }
        // A missing count defaults to 0, which makes the adapter report zero pages.
        val errorCount = intent.getIntExtra("errorCount", 0)

        countTextView.text = errorCount.toString()
        titleTextView.text = heading!!.title
        // Each page fetch sends the same three filter lists together with the offset and limit
        // that the paged list supplies.
        errorbagRecordPaginations = PagedList<AnswerSheet>(50, errorCount).apply {
            createPages { offset, limit ->
                request(ErrorbagRecordListRequest().apply {
                    setPath()
                    setUnitIds(unitIds)
                    setCoursewareIds(coursewareIds)
                    setCategoryIds(categoryIds)
                    setOffset(offset)
                    setLimit(limit)
                })
            }
        }

        // The adapter reads `totalCount` from `errorbagRecordPaginations`, so it must be attached
        // after that list is assigned.
        viewPager.adapter = PageAdapter(this, supportFragmentManager)

        // The index is restored before the listener is added, so the listener does not fire for
        // it; `restorePageIndex` therefore sets the page number text itself.
        restorePageIndex()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(position: Int) {}
            override fun onPageSelected(position: Int) {
                // Saving every selection lets a later open with the same key land on this page.
                userSession.unitPagesMapping.put2(pageCachedKey, position)
                // Positions are zero-based while the label is one-based; for example, position 0
                // shows "1".
                currentNumTextView.text = (position + 1).toString()
            }
        })
    }

    /**
     * Asks the server for a redo exam built from the same heading, optional semester id and filter
     * lists, and handles the result on the main thread.
     */
    private fun createExam() {
        showProgressDialog("正在创建新试卷...")

        request(ErrorbagRedoExamRequest().apply {
            prepare()
            setSubject(subject.id)
            setHeading(heading)
            setSemesterId(semester?.id)
            setUnitIds(unitIds)
            setCoursewareIds(coursewareIds)
            setCategoryIds(categoryIds)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            val extras = Bundle()
            // Any pair whose value is null is skipped, so only non-null values become extras.
            arrayOf<Pair<String, Any?>>(
                "exam" to it,
                "testing" to true,
                "subjectCode" to subject.code,
                "previewFragmentClass" to ExamSubmitFragment::class.java
            ).forEach { (key, value) ->
                if (value != null) {
                    extras.putAll(bundleOf(key to value))
                }
            }
            extras.putBoolean("intentInBottomOutBottom", true)
            // The slide-in animation is overridden right after `startActivity`. The dialog is then
            // dismissed and this activity finished, so Back does not return here.
            startActivity(intentFor<ExamPageActivity>().putExtras(extras))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissDialog()
            finish()
        }, {
            showError(it)
        })
    }

    /**
     * Follows the same flow as `createExam`, but builds the exam with `StrengthenExamRequest` and
     * its `add…` setters.
     */
    private fun createExamAgain() {
        showProgressDialog("正在创建新试卷...")

        request(StrengthenExamRequest().apply {
            setStrengthenPath()
            setSubject(subject.id)
            setHeading(heading)
            setSemesterId(semester?.id)
            addUnitIds(unitIds)
            addCoursewareIds(coursewareIds)
            addCategoryIds(categoryIds)
        }).observeOn(AndroidSchedulers.mainThread()).subscribe({
            val extras = Bundle()
            arrayOf<Pair<String, Any?>>(
                "exam" to it,
                "testing" to true,
                "subjectCode" to subject.code,
                "previewFragmentClass" to ExamSubmitFragment::class.java
            ).forEach { (key, value) ->
                if (value != null) {
                    extras.putAll(bundleOf(key to value))
                }
            }
            extras.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(extras))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissDialog()
            finish()
        }, {
            showError(it)
        })
    }

    private fun showPopupMenu() {
        // The transparent background, focus and outside touch let a tap outside the popup close
        // it.
        val popupWindow = PopupWindow(this)
        val popupMenu = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        popupWindow.contentView = popupMenu
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true

        // The window is dimmed to 0.9 alpha while the popup is open; the dismiss listener below
        // restores it to 1.
        val lp = window.attributes
        lp.alpha = 0.9f
        window.attributes = lp

        popupWindow.setOnDismissListener {
            val lp = window.attributes
            lp.alpha = 1f
            window.attributes = lp
        }

        // Anchors the popup under the menu button, shifted 20 dp left and 20 dp up.
        popupWindow.showAsDropDown(menuButton, dip(-20), dip(-20))

        val repeat = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)!!
        val strengthen = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)!!
        repeat.setOnClickListener {
            createExam()
        }
        strengthen.setOnClickListener {
            createExamAgain()
        }
    }

    /**
     * A fresh fragment is created for each position from its index alone.
     * FragmentStatePagerAdapter may destroy and recreate these fragments as pages scroll away.
     */
    inner class PageAdapter(context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return errorbagRecordPaginations.totalCount
        }

        private fun getPageFragment(position: Int) = RecordPageFragment.Factory.newInstance(position)

        override fun getItem(position: Int): Fragment {
            return getPageFragment(position)
        }
    }

    /**
     * With no stored index, this falls back to page 0; a stored 3 selects the fourth page and
     * shows "4".
     */
    private fun restorePageIndex() {
        val cache = userSession.unitPagesMapping
        val pageIndex = cache.lookup(pageCachedKey) ?: 0
        viewPager.currentItem = pageIndex
        currentNumTextView.text = (pageIndex + 1).toString()
    }
}
