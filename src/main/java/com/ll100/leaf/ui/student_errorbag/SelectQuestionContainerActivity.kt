/*
 * Lets a student choose units, coursewares or question categories from three tabs and then builds
 * an exam from the chosen ids. onSessionReady reads the type, semester, subject, start tab and
 * menu label from the intent extras, creates the three list fragments and puts them in a ViewPager
 * through TabPagerAdapter. The menu action calls createExam when type is "redo" and createExamAlt
 * otherwise. Both read the shared tag and id lists, which this class only reads and never fills.
 * They send one request and, on success, open ExamPageActivity and close this screen.
 */
package com.ll100.leaf.ui.student_errorbag

import android.app.Activity
import android.os.Bundle
import android.os.Parcelable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.metadata.Version
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Campaign
import com.ll100.leaf.model.Subject
import com.ll100.leaf.request.ErrorbagRedoExamRequest
import com.ll100.leaf.request.StrengthenExamRequest
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamSubmitFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor
import viewbinding.bindView

@Version(R.layout.activity_errorbag_selection_container)
class SelectQuestionContainerActivity : AccountActivity() {

    val viewPager: ViewPager by bindView(R.id.errorbag_viewpager)
    val tabLayout: TabLayout by bindView(R.id.errorbag_tab_layout)

    lateinit var type: String
    lateinit var subject: Subject
    private var semester: Campaign? = null
    lateinit var unitListFragment: ErrorbagUnitModuleFragment
    lateinit var coursewareListFragment: CoursewareUnitFragment
    lateinit var categoryListFragment: CategoryUnitFragment

    private var currentPosition = 0

    /**
     * Must be assigned before the menu action runs, because both exam builders read it first; the
     * three values match tabs 0, 1 and 2.
     */
    lateinit var tag: SelectionTag // 选题范围，可能的值： "unit(同步)", "courseware(综合)", "category(题型)"

    /**
     * Only the list that matches tag is sent with a request; the other two are ignored.
     */
    val unitIds: MutableList<Long> = mutableListOf()
    val coursewareIds: MutableList<Long> = mutableListOf()
    val categoryIds: MutableList<Long> = mutableListOf()

    override fun onSessionReady(savedInstanceState: Bundle?) {
        // The extras bundle, type and subject are required, and a missing one throws here.
        // Semester is optional, and when it is null the request gets a null semester id.
        val extras = intent.extras!!
        type = extras.getString("type")!!
        currentPosition = extras.getInt("currentPosition", 0)
        semester = extras.getSerializable("semester") as? Campaign
        subject = extras.getSerializable("subject") as Subject
        // Falls back to this label when the caller gives none.
        val menuString = extras.getString("menuString") ?: "开始强化"

        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        setupToolbar()
        setToolbarTitle("选择题目")

        unitListFragment = ErrorbagUnitModuleFragment.newInstance(type, semester, subject)
        coursewareListFragment = CoursewareUnitFragment.newInstance(type, semester, subject)
        categoryListFragment = CategoryUnitFragment.newInstance(type, semester, subject)

        viewPager.adapter = TabPagerAdapter(supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
        // currentPosition chooses the opening tab, so 1 opens 综合. Any value is passed to the pager
        // unchecked.
        viewPager.currentItem = currentPosition

        // Any type other than "redo" goes to the strengthen request.
        setMenuAction(menuString) { if (type == "redo") createExam() else createExamAlt() }
    }

    inner class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = arrayOf("同步", "综合", "题型")

        override fun getCount() = titles.size

        /**
         * Positions 0 and 1 map to the unit and courseware lists, and every other position returns
         * the category list.
         */
        override fun getItem(position: Int): Fragment = if (position == 0) unitListFragment else if (position == 1) coursewareListFragment else categoryListFragment

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun saveState(): Parcelable? {
            return null
        }
    }

    private fun createExam() {
        // Only the list for the active tag is checked. With tag courseware, empty coursewareIds
        // and non-empty unitIds, the message is still shown.
        if (unitIds.isEmpty() && tag == SelectionTag.unit) {
            showMessage("尚未选择题目")
            return
        }
        if (coursewareIds.isEmpty() && tag == SelectionTag.courseware) {
            showMessage("尚未选择题目")
            return
        }
        if (categoryIds.isEmpty() && tag == SelectionTag.category) {
            showMessage("尚未选择题目")
            return
        }
        showProgressDialog("正在创建新试卷...")
        val errorBagRedoExamRequest = ErrorbagRedoExamRequest()
        errorBagRedoExamRequest.prepare()
        errorBagRedoExamRequest.setSubject(subject.id)
        errorBagRedoExamRequest.setHeading(null)
        errorBagRedoExamRequest.setSemesterId(semester?.id)

        // Any tag other than unit or courseware, which means category, reaches the final branch.
        if (tag == SelectionTag.unit) {
            errorBagRedoExamRequest.setUnitIds(unitIds)
        }
        else if (tag == SelectionTag.courseware) {
            errorBagRedoExamRequest.setCoursewareIds(coursewareIds)
        }
        else {
            errorBagRedoExamRequest.setCategoryIds(categoryIds)
        }

        // The result is moved to the main thread because the success branch starts an activity and
        // changes dialogs.
        request(errorBagRedoExamRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    start<ExamPageActivity>(
                            "exam" to exam,
                            "testing" to true,
                            "subjectCode" to subject.code,
                            "previewFragmentClass" to ExamSubmitFragment::class.java
                    ) {
                        // This flag goes into the extra Bundle built by start, after the pair
                        // extras.
                        putBoolean("intentInBottomOutBottom", true)
                    }
                    // Called right after starting the exam, so the exam screen slides in from the
                    // bottom and this screen plays no exit animation.
                    overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    dismissDialog()
                    // Closing the selection screen means back from the exam does not return here.
                    finish()
                }, {
                    showError(it)
                })
    }

    /**
     * Same checks and flow as createExam, but it builds a StrengthenExamRequest, calls
     * setStrengthenPath and uses the add methods for the id list.
     */
    private fun createExamAlt() {
        if (unitIds.isEmpty() && tag == SelectionTag.unit) {
            showMessage("尚未选择题目")
            return
        }
        if (coursewareIds.isEmpty() && tag == SelectionTag.courseware) {
            showMessage("尚未选择题目")
            return
        }
        if (categoryIds.isEmpty() && tag == SelectionTag.category) {
            showMessage("尚未选择题目")
            return
        }
        showProgressDialog("正在创建新试卷...")
        val strengthenExamRequest = StrengthenExamRequest()
        strengthenExamRequest.setStrengthenPath()
        strengthenExamRequest.setSubject(subject.id)
        strengthenExamRequest.setHeading(null)
        strengthenExamRequest.setSemesterId(semester?.id)

        if (tag == SelectionTag.unit) {
            strengthenExamRequest.addUnitIds(unitIds)
        }
        else if (tag == SelectionTag.courseware) {
            strengthenExamRequest.addCoursewareIds(coursewareIds)
        }
        else {
            strengthenExamRequest.addCategoryIds(categoryIds)
        }

        request(strengthenExamRequest)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ exam ->
                start<ExamPageActivity>(
                    "exam" to exam,
                    "testing" to true,
                    "subjectCode" to subject.code,
                    "previewFragmentClass" to ExamSubmitFragment::class.java
                ) {
                    putBoolean("intentInBottomOutBottom", true)
                }
                overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                dismissDialog()
                finish()
            }, {
                showError(it)
            })
    }

    /**
     * Builds the intent for activity T from the pairs with Anko's intentFor, then merges in a
     * Bundle filled by the extras lambda. Both callers use this to add flags that are not pairs.
     */
    private inline fun <reified T : Activity> start(vararg params: Pair<String, Any?>, extras: Bundle.() -> Unit) = startActivity(intentFor<T>(*params).putExtras(Bundle().apply(extras)))

    enum class SelectionTag {
        unit, courseware, category
    }

}
