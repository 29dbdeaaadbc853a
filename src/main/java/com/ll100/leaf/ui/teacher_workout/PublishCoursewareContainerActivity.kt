/*
 * Lets a teacher pick coursewares across four tabbed pages, shows a running count and estimated
 * time, and returns the selection to the caller. onSessionReady reads the incoming selection and
 * teacherships from the intent extras and fills the summary. It then requests the schoolbook for
 * the first teachership, and once that arrives, loadCachedUnit restores the last unit position and
 * only then builds the pager. A result carrying choseCoursewaresResultCode replaces the selection
 * and is forwarded to the current page. onConfirm caches the first page's unit position and
 * submitResult hands back the selection and subject id.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.UnitPosition
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.model.CoursewareEntry as ChoseCourseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Teaching as TeachershipInfo
import com.ll100.leaf.request.TeachershipSchoolbookRequest
import app.metadata.Version
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import viewbinding.bindView

@Version(R.layout.activity_teacher_workathon_selection_container)
class PublishCoursewareContainerActivity : AccountActivity() {
    companion object {
        /**
         * Compared in onActivityResult; returning to the caller uses
         * PublishMainActivity.CHOSE_COURSEWARES_RESULT_CODE instead.
         */
        val choseCoursewaresResultCode = 101
    }

    val tablayout: TabLayout by bindView(R.id.teacher_homework_tab_layout)
    val viewPager: ViewPager by bindView(R.id.teacher_homework_publish_view_pager)
    val coursewareTimeTextView: TextView by bindView(R.id.courseware_detail_text)
    val coursewareEstimateTimeTextView: TextView by bindView(R.id.homework_redo_text)
    val coursewareSelectedButton: MaterialButton by bindView(R.id.courseware_selected_button)

    /**
     * Null until the schoolbook request succeeds; every page is created with schoolbook!!, so the
     * pager must not be built before this is set, which loadCachedUnit ensures.
     */
    private var schoolbook: Schoolbook? = null
    /**
     * Together with selectedUnitId, restored from cache before the pager exists, handed to the
     * first page at creation, and overwritten from that page in onConfirm.
     */
    private var selectedUnitModuleId: Long? = null
    private var selectedUnitId: Long? = null
    /**
     * Stays 0 until onSessionReady reads it from the first teachership; it also forms the
     * "SUBJECT-" cache key.
     */
    private var subjectId: Long = 0
    private var teachings: List<TeachershipInfo> = arrayListOf()
    private var choseCoursewares = arrayListOf<ChoseCourseware>()
    /**
     * Filled once from the coursewares of the incoming selection.
     */
    private var coursewares = arrayListOf<Courseware2>()
    /**
     * Set in onSessionReady from the first teachership, before setupViewPager can run.
     */
    lateinit var clazz: Student

    private fun setupViewPager() {
        val adapter = CoursewarePagerAdapter(supportFragmentManager, schoolbook, clazz, subjectId)
        viewPager.adapter = adapter
        // With four pages, a limit of 3 keeps every page alive once created, so instantiateItem
        // can return existing fragments.
        viewPager.offscreenPageLimit = 3
        adapter.notifyDataSetChanged()
        tablayout.setupWithViewPager(viewPager)
    }

    /**
     * Positions 2 and 3 build the same fragment type, differing only in the "school" or "my"
     * string; the count, titles and getItem branches must stay aligned.
     */
    inner class CoursewarePagerAdapter(
        fm: FragmentManager,
        private val schoolbook: Schoolbook?,
        private val clazz: Student,
        private val subjectId: Long
    ) : FragmentPagerAdapter(fm) {
        /**
         * FragmentPagerAdapter calls this only when no fragment for the position exists yet, so
         * arguments are captured at first creation.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    WorkoutTextbookFragment.newInstance(
                        clazz,
                        schoolbook!!,
                        selectedUnitModuleId,
                        selectedUnitId,
                        choseCoursewares,
                        subjectId
                    )
                }

                1 -> {
                    PublishTextbookListFragment.newInstance(
                        clazz,
                        schoolbook!!,
                        choseCoursewares,
                        subjectId
                    )
                }

                2 -> {
                    PublishTextbookFragment3.Factory.create(
                        clazz, schoolbook!!, choseCoursewares, subjectId,
                        "school"
                    )
                }

                else -> {
                    PublishTextbookFragment3.Factory.create(
                        clazz, schoolbook!!, choseCoursewares, subjectId,
                        "my"
                    )
                }
            }
        }

        override fun getCount(): Int {
            return 4
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "同步"
                1 -> "综合"
                2 -> "学校"
                else -> "我的"
            }
        }
    }

    /**
     * The partition's time wins over the courseware's, summed in seconds: partitions of 90 and
     * none plus a courseware of 150 give 240, shown as 4 分 0 秒. An empty list shows 0 项 and 0 分 0
     * 秒.
     */
    fun refreshSummary(choseCoursewares: ArrayList<ChoseCourseware>) {
        val estimateTime = choseCoursewares.map {
            it.partition?.estimateTime ?: it.courseware.estimateTime
        }.sum()
        val timeMinute = estimateTime / 60
        val timeSecond = estimateTime % 60

        coursewareTimeTextView.text = "已选择 ${choseCoursewares.size} 项"
        coursewareEstimateTimeTextView.text = "预估时间 $timeMinute 分 $timeSecond 秒"
    }

    /**
     * Builds the request by setting the schoolbook path and then the teachership, and runs it
     * through the activity's request helper.
     */
    fun loadSchoolbook(teachership: Teachership): Observable<Schoolbook> {
        val request = TeachershipSchoolbookRequest().also {
            it.setSchoolbookPath()
            it.setTeachership(teachership)
        }
        return this.request(request)
    }

    /**
     * Extras must be present and "teacherships" non-empty, or the !! or first() throws; a missing
     * "choseCoursewares" becomes an empty list.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        this.setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        val extras = this.intent.extras!!
        choseCoursewares = (extras.getSerializable("choseCoursewares") as? ArrayList<ChoseCourseware>) ?: arrayListOf()
        coursewares.addAll(choseCoursewares.map { it.courseware })

        teachings = extras.getSerializable("teacherships") as ArrayList<TeachershipInfo>
        clazz = teachings.first().clazz
        subjectId = teachings.first().teachership.subjectId
        refreshSummary(choseCoursewares)
        // Only the first teachership's schoolbook is loaded; on error the pager is never built.
        this.loadSchoolbook(teachings.first().teachership).observeOn(AndroidSchedulers.mainThread()).subscribe({
            setSchoolbook(it)
            loadCachedUnit()
        }, {
            showError(it)
        })
        coursewareSelectedButton.setOnClickListener {
            onConfirm()
        }
    }

    /**
     * instantiateItem returns the current page's fragment, and the cast requires that page to
     * implement WorkathonsSelectListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == choseCoursewaresResultCode) {
            choseCoursewares = data!!.getSerializableExtra("choseCoursewares") as ArrayList<ChoseCourseware>
            refreshSummary(choseCoursewares)
            (viewPager.adapter?.instantiateItem(viewPager, viewPager.currentItem) as WorkathonsSelectListener).onSelected(
                choseCoursewares
            )
        }
    }

    override fun onBackPressed() {
        if (choseCoursewares.isEmpty()) {
            super.onBackPressed()
        } else {
            // Leaving with a non-empty selection asks first; only the confirm choice goes back,
            // and the subscription is tied to disposables.
            this.confirmDialog("退出页面", "退出后所选课件数据将丢失", "确定", "取消")
                .map {
                    it == 0
                }
                .doOnNext {
                    super.onBackPressed()
                }.subscribe().addToComposite(disposables)
        }
    }

    /**
     * Sends the whole selection and the subject id back, then closes.
     */
    fun submitResult() {
        val intent = Intent()
        intent.putExtra("choseCoursewares", choseCoursewares)
        intent.putExtra("subjectId", subjectId)
        setResult(PublishMainActivity.CHOSE_COURSEWARES_RESULT_CODE, intent)
        finish()
    }

    /**
     * A null schoolbook ends the screen with an error; otherwise the cached position, looked up by
     * the schoolbook's cache key, seeds the first page, and both ids reset to null when nothing is
     * cached.
     */
    private fun loadCachedUnit() {
        val schoolbook = schoolbook
        if (schoolbook == null) {
            showErrorAndFinish(LeafException("暂无可用教材"))
            return
        }
        val lastCached = userSession.homeworkUnitSelection.lookup(schoolbook.toCacheKey())
        if (lastCached != null) {
            this.selectedUnitModuleId = lastCached.unitModuleId
            this.selectedUnitId = lastCached.unitId
        } else {
            this.selectedUnitModuleId = null
            this.selectedUnitId = null
        }

        setupViewPager()
    }

    /**
     * Only stores the value; the pager is not rebuilt here.
     */
    fun setSchoolbook(schoolbook: Schoolbook?) {
        this.schoolbook = schoolbook
    }

    /**
     * These accessors expose the activity's current selection and unit position to callers.
     */
    fun getChoseCoursewares() = choseCoursewares

    fun getSelectedUnitId() = selectedUnitId

    fun getSelectedUnitModuleId() = selectedUnitModuleId

    /**
     * An empty selection only shows a message and keeps the screen open.
     */
    fun onConfirm() {
        if (choseCoursewares.isEmpty()) {
            showMessage("尚未选择题目")
            return
        } else {
            val viewPagerSelectedFragment =
                viewPager.adapter?.instantiateItem(viewPager, 0)
            // Only the synchronized-textbook page, the pager's first, exposes a unit position;
            // with no pager yet both ids are null, and then nothing is cached.
            this.selectedUnitModuleId =
                (viewPagerSelectedFragment as? WorkoutTextbookFragment)?.selectedUnitModuleId
            this.selectedUnitId = (viewPagerSelectedFragment as? WorkoutTextbookFragment)?.selectedUnitId
            // Caches only when the schoolbook and both ids are known, under the schoolbook key
            // that loadCachedUnit reads and a per-subject key, e.g. subjectId 7 gives "SUBJECT-7".
            if (this.schoolbook != null && this.selectedUnitId != null && this.selectedUnitModuleId != null) {
                userSession.homeworkUnitSelection.put2(
                    schoolbook!!.toCacheKey(), UnitPosition(
                        schoolbook!!.id, selectedUnitModuleId!!, selectedUnitId!!
                    )
                )
                userSession.homeworkUnitSelection.put2(
                    "SUBJECT-${this.subjectId}", UnitPosition(
                        schoolbook!!.id, selectedUnitModuleId!!, selectedUnitId!!
                    )
                )
            }
            // Runs whether or not a position was cached.
            submitResult()
        }
    }
}
