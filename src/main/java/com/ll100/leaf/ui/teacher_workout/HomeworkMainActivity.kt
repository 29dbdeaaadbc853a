/*
 * Shows a teacher's view of one homework inside a workathon, with tabs, a footer and a "more"
 * menu. onSessionReady reads the homework id and workathon from the intent, picks the matching
 * homework, fills the header and posts a first refresh. loadData fetches the workathoners and
 * homework papers together, then one courseware request chosen by homework type. For test papers
 * it also fetches the paper bundle, the submitted answer sheets and the interpretation. It then
 * binds the footer and header and rebuilds the tab pages on the main thread. The lateinit fields
 * and lists it fills are read later by republish, openShare, getTotalScore and
 * startCheckIfPending, so those need a completed load. Each TeacherWorkoutPlaceholder event on the
 * EventBus reloads the screen and keeps the current tab.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.CoursewareEntry
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Enrollment
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaBlock
import com.ll100.leaf.model.MediaBlockWithEvents
import com.ll100.leaf.model.MediaCourseware
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.model.StudentHolder
import com.ll100.leaf.model.Teaching
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.request.ConfirmHomeworkInfoRequest
import com.ll100.leaf.request.FetchHomeworkAnswerSheetsRequest
import com.ll100.leaf.request.HomeworkPapersRequest
import com.ll100.leaf.request.HomeworkRemindRequest
import com.ll100.leaf.request.StudentshipListRequest
import com.ll100.leaf.request.TeacherListenTextRequest
import com.ll100.leaf.request.TeacherReferenceRequest
import com.ll100.leaf.request.TeacherRepeatTextsRequest
import com.ll100.leaf.request.TeacherSpeechTextRequest
import com.ll100.leaf.request.TeachershipInfoRequest
import com.ll100.leaf.request.TestPaperInfoRequest
import com.ll100.leaf.request.TestPaperInterpretationRequest
import com.ll100.leaf.request.WorkathonersRequest
import com.ll100.leaf.utils.EventBusHelper
import app.metadata.Version
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import java.io.Serializable

/**
 * Implements OnRefreshListener so that pull-to-refresh calls onRefresh, which reloads everything
 * and returns to the first tab.
 */
@Version(R.layout.activity_workathon_listen_text)
class HomeworkMainActivity : AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        /**
         * Request code passed to startActivityForResult when startCheckIfPending opens
         * CheckTestPaperActivity.
         */
        val resultRequestCode = 100
    }

    /**
     * Stays 0 until onSessionReady reads the "homeworkId" extra; the answer-sheet, homework-paper
     * and share requests all key on it.
     */
    private var homeworkId: Long = 0
    /**
     * False until the first loadData succeeds; showMorePopup uses it to enable or disable the
     * share entry.
     */
    var shareEnable = false
    /**
     * The entry in workathon.homeworks whose id equals homeworkId; its type decides which
     * courseware request loadData makes.
     */
    lateinit var  homework: Courseware;
    lateinit var workathon: Workathon
    /**
     * Assigned only inside loadData from whichever fetch matched the homework type, so republish
     * needs a finished load first.
     */
    lateinit var  courseware: Courseware2
    /**
     * Assigned only in republish, from the teacherships list, to the entry whose class matches the
     * workathon's class.
     */
    lateinit var  teachership: Teaching

    /**
     * Both stay null unless the homework is a test paper and the test-paper branch of loadData has
     * run.
     */
    var testPaperInfo: PaperBundle? = null
    var interpretation: QuestionDetailIndex? = null

    /**
     * LinkedHashMap keeps insertion order, so the keys become the tab titles in the order
     * setupPages adds them.
     */
    private var pages = LinkedHashMap<String, Fragment>()

    val viewPager: ViewPager by bindView(R.id.workathon_viewpaper)
    val tabLayout: TabLayout by bindView(R.id.workathon_tab)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val workathonTestPaperHeader: WorkathonTestPaperHeader by bindView(R.id.workathon_test_paper_header)
    val partitionNameText: TextView by bindView(R.id.secondary_title)
    val footerSection: TeacherWorkoutFooterSection by bindView(R.id.start_layout)
    val headerView: LinearLayout by bindView(R.id.title_layout)

    /**
     * Filled in place by loadData and republish; homeworkPapers is a var because submitReview
     * replaces it with a new list.
     */
    val workathoners = mutableListOf<StudentHolder>()
    val answerSheets = mutableListOf<HomeworkRecord>()
    val studentships = mutableListOf<Enrollment>()
    var homeworkPapers = mutableListOf<HomeworkPaper>()

    /**
     * Rebuilds the tab set and a new adapter on every call. Test papers get three tabs (summary,
     * statistics, details) and other homework gets two. pageIndex reselects a tab: a reload
     * triggered by an event passes viewPager.currentItem, so a user on tab 2 stays there.
     */
    private fun setupPages(pageIndex: Int) {
        pages["摘要"] = createSummaryFragment()
        if (homework.isTestPaper()) {
            pages["统计"] = createStatisticsFragment()
        }
        pages["详情"] = createDetailFragment()
        if (pages.size > 1) { tabLayout.visibility = View.VISIBLE }

        viewPager.adapter = HomeworkPagerAdapter(pages, supportFragmentManager)
        viewPager.adapter!!.notifyDataSetChanged()
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = pageIndex
    }

    /**
     * Clears and refills the lists instead of reassigning them, so the same list objects are kept
     * across reloads.
     */
    private fun setWorkathonData(workathonersData: List<StudentHolder>, homeworkPaperData: List<HomeworkPaper>) {
        workathoners.clear()
        workathoners.addAll(workathonersData)
        homeworkPapers.clear()
        homeworkPapers.addAll(homeworkPaperData)
    }

    /**
     * Refuses exam workathons and offline courseware first. It then fetches teacherships and the
     * class enrollments in parallel and opens PublishMainActivity with one target and one
     * courseware entry. For example, if the workathoners are students 1 and 2 and the class has
     * enrollments for 1, 2 and 3, the target holds only the enrollments of 1 and 2.
     */
    private fun republish() {
        if (workathon.isExam()) { showMessage("作业带有考试编号, 无法重新布置"); return }
        if (!courseware.online()) { showMessage("课件已下线, 无法重新布置"); return }
        val allStudentholderStudentIds = workathoners.map { it.student.id }
        showProgressDialog("加载中...")

        // The zipper's "OK" result is ignored; it exists to store teachership and studentships. If
        // no teaching matches, the exception thrown by !! reaches the error callback and
        // showError.
        Observable.zip(fetchTeacherships(), fetchStudentships(), BiFunction<List<Teaching>, List<Enrollment>, String> {
                teacherships, studentships ->
            teachership = teacherships.find { it.clazz.id == workathon.clazz.id }!!
            this.studentships.clear(); this.studentships.addAll(studentships); "OK"
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({
                val studentshipIds = studentships.filter { allStudentholderStudentIds.contains(it.student.id) } as MutableList<Enrollment>
                val publishTarget = PublishTarget(teachership, studentshipIds, null)
                startActivity(intentFor<PublishMainActivity>(
                    "publishTargets" to listOf(publishTarget) as Serializable,
                    "choseCoursewares" to listOf(CoursewareEntry(courseware, null, homework.schoolbook.id, courseware.textbookId)) as Serializable
                ))
            }, { error -> showError(error) })
    }

    /**
     * Needs testPaperInfo to be set, which is why loadData calls it only after the zipper that
     * assigns it.
     */
    private fun fetchInterpretation(): Observable<QuestionDetailIndex> {
        val interpretationRequest = TestPaperInterpretationRequest();
        interpretationRequest.setInterpretationPath();
        interpretationRequest.setToken(testPaperInfo!!.testPaper.token);
        return request(interpretationRequest)
    }

    /**
     * pageIndex defaults to 0, so pull-to-refresh and the first load open the summary tab.
     */
    fun loadData(pageIndex: Int = 0) {
        showProgressDialog("加载中.....")

        // zip emits only after both requests have produced a value; the flatMap below then starts
        // the type-specific fetch.
        Observable.zip(fetchWorkathoners(), fetchHomeworkPapers(), BiFunction<List<StudentHolder>, List<HomeworkPaper>, Unit> {
                workathoners, homeworkPapers ->
            setWorkathonData(workathoners, homeworkPapers)
        }).flatMap {
            // The test-paper check comes first; any homework that is not a test paper, listen
            // text, reference or repeat text falls through to the speech-text request.
            when {
                homework.isTestPaper() -> {
                    // The paper bundle and the submitted answer sheets load in parallel; the inner
                    // flatMap then fetches the interpretation, which needs the bundle's token.
                    Observable.zip(fetchTestPaperInfo(), fetchSubmittedAnswerSheets(), BiFunction<PaperBundle, List<HomeworkRecord>, Boolean> {
                            testpaperInfo, answerSheets ->
                        this.testPaperInfo = testpaperInfo
                        this.courseware = testpaperInfo.testPaper
                        this.answerSheets.clear(); this.answerSheets.addAll(answerSheets)
                    }).flatMap { fetchInterpretation().map { interpretation = it } }
                }
                homework.isListenText() -> fetchListenText().map { courseware = it }
                homework.isReference() -> fetchReference().map { courseware = it }
                homework.isRepeatText() -> fetchRepeatText().map { courseware = it }
                else -> fetchCoursewareDetail().map { courseware = it }
            }
        }.observeOn(AndroidSchedulers.mainThread()).doFinally {
            swipeRefreshLayout.isRefreshing = false
            dismissDialog()
        }.subscribe({
            // Binding happens only after every request has succeeded, so the footer and pages
            // never show a partial load.
            shareEnable = true
            footerSection.bind(homeworkPapers, answerSheets, workathoners)
            workathonTestPaperHeader.bindWorkathon(workathon)
            setupPages(pageIndex)
        }, { error -> showError(error) })
    }

    /**
     * Only sheets filtered as "submitted" are loaded; startCheckIfPending inspects these for
     * pending questions.
     */
    fun fetchSubmittedAnswerSheets(): Observable<ArrayList<HomeworkRecord>> {
        val request = FetchHomeworkAnswerSheetsRequest()
        request.useAnswerSheetsPath()
        request.setHomework(homeworkId)
        request.setFilter("submitted")
        return request(request);
    }

    /**
     * Lists the homework papers of this homework; the footer and the share screen receive the
     * result.
     */
    fun fetchHomeworkPapers(): Observable<ArrayList<HomeworkPaper>> {
        val homeworkPapersFetchRequest = HomeworkPapersRequest()
        homeworkPapersFetchRequest.setEndpoint();
        homeworkPapersFetchRequest.setHomeworkId(homeworkId);
        return request(homeworkPapersFetchRequest)
    }

    /**
     * Like the reference, repeat-text, speech-text and test-paper fetches, this one is keyed by
     * homework.coursewareToken, and loadData stores its result as courseware.
     */
    fun fetchListenText(): Observable<MediaCourseware> {
        val request = TeacherListenTextRequest()
        request.setTeacherListenTextPath()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    fun fetchReference(): Observable<MediaBlock> {
        val request = TeacherReferenceRequest()
        request.prepare()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    fun fetchRepeatText(): Observable<MediaBlockWithEvents> {
        val request = TeacherRepeatTextsRequest()
        request.prepare()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    fun fetchCoursewareDetail(): Observable<SpeechText> {
        val request = TeacherSpeechTextRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    /**
     * Enrollments of the workathon's class; republish narrows them to the students in this
     * workathon.
     */
    fun fetchStudentships(): Observable<ArrayList<Enrollment>> {
        val request = StudentshipListRequest()
        request.setPath()
        request.setClazz(workathon.clazz.id)
        return request(request)
    }

    /**
     * Takes no filter; republish picks the teaching for the workathon's class from the whole list.
     */
    fun fetchTeacherships(): Observable<ArrayList<Teaching>> {
        val request = TeachershipInfoRequest()
        request.setTeachershipInfosPath()
        return request(request)
    }

    fun fetchTestPaperInfo(): Observable<PaperBundle> {
        val request = TestPaperInfoRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)
        return request(request)
    }

    /**
     * Keyed by workathon.id, which onSessionReady sets from the intent before any load.
     */
    fun fetchWorkathoners(): Observable<ArrayList<StudentHolder>> {
        val workathonersRequest = WorkathonersRequest()
        workathonersRequest.workathonersPath();
        workathonersRequest.setWorkathonId(workathon.id)
        return request(workathonersRequest)
    }

    /**
     * Calls loadData with its default, so a manual refresh goes back to the first tab.
     */
    override fun onRefresh() { loadData() }

    /**
     * Unregisters the subscription that onSessionReady made through EventBusHelper, so no events
     * reach a destroyed activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Reloads while keeping the current tab; submitReview posts this event itself, so a successful
     * review causes a full reload.
     */
    @Subscribe
    fun onEventMainThread(event: TeacherWorkoutPlaceholder) {
        loadData(viewPager.currentItem)
    }

    /**
     * With a partition id, returns that partition's total score. This needs testPaperInfo loaded,
     * and first throws if no partition matches. Without a partition id, it returns the paper's
     * total, or "100" when no paper bundle has been loaded.
     */
    fun getTotalScore(): String {
       val partitionId = homework.testPaperPartitionId
        return if (partitionId != null) {
            val partition = testPaperInfo!!.testPaper.partitions.first { it.id == partitionId }
            partition.totalScore.toString()
        } else {
            testPaperInfo?.testPaper?.totalScore ?: "100"
        }
    }

    fun createDetailFragment(): HomeworkDetailFragment {
        return HomeworkDetailFragment.create()
    }

    fun createSummaryFragment(): HomeworkWorkathonFragment {
        return HomeworkWorkathonFragment.newInstance()
    }

    fun createStatisticsFragment(): HomeworkDetailFragment2 {
        return HomeworkDetailFragment2.create()
    }

    /**
     * Pending answer sheets take priority: while any exist, the check screen opens and no confirm
     * request is sent. On success, the returned bundle's homework papers replace the list, the
     * footer and pages are rebuilt at the current tab, and the event triggers a reload.
     */
    private fun submitReview() {
        if (startCheckIfPending()) { return }
        showProgressDialog("正在批阅中")
        val confirmInfoRequest = ConfirmHomeworkInfoRequest();
        confirmInfoRequest.useConfirmPath();
        confirmInfoRequest.setHomework(homework.id);
        request(confirmInfoRequest).doOnTerminate { dismissDialog() }
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({ homeworkBundle ->
            homeworkPapers = homeworkBundle.homeworkPapers.toMutableList()
            footerSection.bind(homeworkPapers, answerSheets, workathoners)
            setupPages(viewPager.currentItem)
              EventBus.getDefault().post(TeacherWorkoutPlaceholder())
          }, { error -> showError(error) })
    }

    /**
     * Passes getTotalScore and the loaded lists, so it relies on a completed load; the share entry
     * stays disabled until then.
     */
    private fun openShare() {
        val intent = Intent(this, ShareCoursewareActivity::class.java)
        intent.putExtra("homeworkId", homeworkId)
        intent.putExtra("workathon", workathon)
        intent.putExtra("totalScore", getTotalScore())
        intent.putExtra("workathoners", workathoners as Serializable)
        intent.putExtra("homeworkPapers", homeworkPapers as Serializable)
        startActivity(intent)
    }

    /**
     * Dims the activity window to 0.9 alpha while the popup is shown, and the dismiss listener
     * restores it to 1. Being focusable and outside-touchable, the popup closes when the user taps
     * outside it.
     */
    private fun showMorePopup() {
        val popWindow = PopupWindow(this)
        val contentView = LayoutInflater.from(this).inflate(R.layout.pop_teacher_homework_more, null)
        popWindow.contentView = contentView
        popWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popWindow.isFocusable = true
        popWindow.isTouchable = true
        popWindow.isOutsideTouchable = true

        val attributes = this.window.attributes
        attributes.alpha = 0.9f
        this.window.attributes = attributes

        popWindow.setOnDismissListener {
            val attributesOnDismiss = this.window.attributes
            attributesOnDismiss.alpha = 1f
            this.window.attributes = attributesOnDismiss
        }
        // The popup drops down from menuButton, shifted 150 pixels to the left.
        popWindow.showAsDropDown(menuButton, -150, 0)

        // !! assumes the popup layout contains all four views.
        val repeatView = popWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)!!
        val strengthView = popWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)!!
        val shareView = popWindow.contentView.findViewById<TextView>(R.id.popup_window_share)!!
        val divider = popWindow.contentView.findViewById<View>(R.id.second_divider)!!

        // Sharing is offered only for non-reference, non-listen-text homework under the "ll100" scheme
        val shareShowCondition2 = !homework.isReference() && !homework.isListenText() && getString(R.string.url_scheme_prefix) == "ll100"
        if (!shareShowCondition2) { divider.visibility = View.GONE; shareView.visibility = View.GONE }

        // Each entry dismisses the popup before acting, so dialogs and new screens are not drawn
        // under it.
        repeatView.setOnClickListener {
            popWindow.dismiss()
            republish()
        }

        // Sends a reminder for this homework and reports success with a message; errors go to
        // showError.
        strengthView.setOnClickListener {
            popWindow.dismiss()
            showProgressDialog("提醒中...")
            val remindRequest = HomeworkRemindRequest()
            remindRequest.setEndpoint()
            remindRequest.setHomeworkId(homework.id)
            request(remindRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissDialog()
                    showMessage("提醒成功")
                }, { error -> showError(error) })
        }

        // Disabled until the first successful loadData sets shareEnable.
        shareView.isEnabled = shareEnable
        shareView.setOnClickListener {
            popWindow.dismiss()
            openShare()
        }
    }

    /**
     * Returns true and opens CheckTestPaperActivity for a result when any submitted sheet still
     * has pending questions. For example, pending counts [0, 2, 0] give one pending sheet and
     * therefore true. For other homework types loadData never fills answerSheets, so the result is
     * false.
     */
    fun startCheckIfPending() : Boolean {
        val pendingAnswerSheets = answerSheets.filter { it.pendingQuestionsCount > 0 }
        if (pendingAnswerSheets.isNotEmpty()) {
            startActivityForResult(intentFor<CheckTestPaperActivity>(
                "homework" to homework, "interpretation" to interpretation, "workathoners" to workathoners as Serializable, "testPaperInfo" to testPaperInfo as Serializable ,"answerSheets" to answerSheets as Serializable
            ), resultRequestCode)
            return true
        }
        return false
    }

    /**
     * Order matters: the EventBus registration and the intent extras come before the posted
     * refresh, because every fetch reads homeworkId and workathon. firstOrNull with !! throws if
     * the workathon lacks the homework.
     */
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        EventBusHelper.registerSubscriber(this);
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))
        homeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homework = workathon.homeworks.firstOrNull { it.id == homeworkId }!!;
        this.setToolbarTitle(homework.coursewareName)
        // When partitionName and coursewareSubhead are both null or blank, hide partitionNameText; otherwise show them.
        if (homework.partitionName.isNullOrBlank() && homework.coursewareSubhead.isNullOrBlank()) {
            partitionNameText.visibility = View.GONE;
        } else {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = listOfNotNull(homework.coursewareSubhead, homework.partitionName).joinToString(" - ")
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // post runs the first refresh after the view is attached; onRefresh then loads data with
        // page 0.
        swipeRefreshLayout.post { this.swipeRefreshLayout.isRefreshing = false; this.onRefresh() }

        // Adds a toolbar action whose click opens the "more" popup.
        this.setMenuAction("更多", View.OnClickListener { showMorePopup() })
        headerView.bringToFront()

        // The review button starts disabled and labelled for reviewing.
        footerSection.publishButton.isEnabled = false; footerSection.publishButton.setText("批阅");
        footerSection.publishButton.setOnClickListener {
            // For the "exam" stage the teacher must confirm, and since the dialog cannot be
            // cancelled, one of the two buttons must be tapped. Other stages submit directly.
            if (workathon.stage == "exam") {
                val builder = AlertDialog.Builder(this).setCancelable(false)
                builder.setMessage("是否完成批阅并且允许学生查看成绩？")
                builder.setPositiveButton("确定") { _, _ -> submitReview() }
                builder.setNegativeButton("取消", object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        // Do Nothing!
                    }
                })
                showBuilderDialog(builder)
            } else {
                submitReview()
            }
        }
    }

    /**
     * titles snapshots the map's keys when the adapter is built, so position n maps to the nth
     * inserted key and its fragment; setupPages builds a new adapter whenever the pages change.
     */
    inner class HomeworkPagerAdapter(map: LinkedHashMap<String, Fragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private var pageMap: LinkedHashMap<String, Fragment> = map
        private var titles: List<String> = map.keys.toList()

        override fun getCount(): Int {
            return pageMap.size
        }

        override fun getItem(position: Int): Fragment {
            return pageMap.getValue(titles[position])
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }
}
