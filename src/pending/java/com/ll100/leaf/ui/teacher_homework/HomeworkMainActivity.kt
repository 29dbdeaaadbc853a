/*
 * Shows one homework of a workathon to a teacher as a tabbed pager, loads its data from several
 * requests, and offers review, republish and remind actions. initActivity reads the workathon and
 * homework id from the intent, fills the header, builds the fragment factories and calls
 * loadHomework. loadHomework fetches workathoners, answer sheets, papers, subjects, classes and
 * the full homework together; for test-paper homework it also fetches the courseware record and
 * the test paper partition. The fetched lists live in mutable fields that the fragment factories,
 * header and publish flow read later. Review results come back through onActivityResult, which
 * reloads the data and refreshes the fragments.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import binding.bindView
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.client.HomeworkRemindRequest
import com.ll100.leaf.client.HomeworkRequest
import com.ll100.leaf.client.TestPaperRequest
import com.ll100.leaf.common.BaseActivity
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.v3.client.AnswerSheetsRequest
import com.ll100.leaf.v3.client.CoursewareRecordRequest
import com.ll100.leaf.v3.client.HomeworkPapersApi
import com.ll100.leaf.v3.client.HomeworkPapersRequest
import com.ll100.leaf.v3.client.ListStudentshipsApi
import com.ll100.leaf.v3.client.TeacherClazzRequest
import com.ll100.leaf.v3.client.WorkathonersRequest
import com.ll100.leaf.v3.model.AnswerSheet
import com.ll100.leaf.v3.model.ChoseCourseware
import com.ll100.leaf.v3.model.CoursewareRecord
import com.ll100.leaf.v3.model.Homework
import com.ll100.leaf.v3.model.HomeworkPaper
import com.ll100.leaf.v3.model.Studentship
import com.ll100.leaf.v3.model.Teachership
import com.ll100.leaf.v3.model.Workathon
import com.ll100.leaf.v3.model.Workathoner
import d.a.e_2
import d.a.n.c.a_2
import org.greenrobot.eventbus.c_2
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import view.inject.annotation.LayoutId
import java.io.Serializable

@LayoutId(R.layout.activity_workathon_listen_text)
class HomeworkMainActivity : BaseActivity() {

    val viewPager: ViewPager by bindView(R.id.workathon_viewpaper)
    val tabLayout: TabLayout by bindView(R.id.workathon_tab)
    val floatingActionMenu: FloatingDraggableActionMenu by bindView(R.id.floating_action_button_menu)
    val republishButton: FloatingActionButton by bindView(R.id.homework_republish)
    val remindButton: FloatingActionButton by bindView(R.id.homework_remind)
    val workathonTestPaperHeader: WorkathonTestPaperHeader by bindView(R.id.workathon_test_paper_header)
    /**
     * Set once in initActivity from the "workathon" extra; the fetchers and preparePublish read
     * its id and clazz.
     */
    lateinit var workathon: Workathon
    /**
     * Found in the workathon's own homework list by homeworkId; a different model type from
     * homework2.
     */
    lateinit var homework: Homework
    /**
     * Filled only by the first callback in loadHomework, from HomeworkRequest. Reading it earlier,
     * as preparePublish and updateCheckButton do, throws for an uninitialized lateinit.
     */
    lateinit var homework2: com.ll100.leaf.model.Homework
    lateinit var teachership: Teachership
    /**
     * Stays null unless the homework is a test paper and the partition request succeeds;
     * createTestPaperFragment requires it to be non-null.
     */
    var testPaperPartition: TestPaper? = null
    var workathoners: MutableList<Workathoner> = mutableListOf()
    var homeworkPapers: MutableList<HomeworkPaper> = mutableListOf()
    private var answerSheets: MutableList<AnswerSheet> = mutableListOf()
    private var subjects: MutableList<Subject> = mutableListOf()
    private var clazzes: MutableList<Clazz> = mutableListOf()
    /**
     * Taken from the intent with a default of 0. fetchAnswerSheets and fetchHomeworkPapers use it,
     * whereas the other requests use homework.id.
     */
    private var homeworkId = 0L
    var coursewareRecord: CoursewareRecord? = null
    var studentships: MutableList<Studentship> = mutableListOf()

    /**
     * Insertion order of this LinkedHashMap sets the page order in the pager. The factories stay
     * lazy so that fragments are built only after loadHomework has filled the fields they capture.
     */
    private var fragmentFactories: LinkedHashMap<String, () -> Fragment> = LinkedHashMap()
    /**
     * Built by setupViewPager. Until then it is empty, so notifyFragments' first() and last()
     * would throw NoSuchElementException if called before the pager exists.
     */
    private var fragments: Map<String, Fragment> = mutableMapOf()

    private fun createHomeworkFragment(): HomeworkFragment = HomeworkFragment.create(homework, workathon, homeworkPapers, workathoners, testPaperPartition, homework2)

    private fun createHomeworkPapersFragment() = HomeworkPapersFragment.create(homework, workathon, homeworkPapers, workathoners, testPaperPartition, homework2)

    private fun createTestPaperFragment(): TestPaperFragment = TestPaperFragment.create(homework, workathoners, testPaperPartition!!, homework2)

    /**
     * Refetches the papers of this homework and replaces homeworkPapers with a new list rather
     * than refilling the old one. updateCheckButton then pushes that new list to the fragments
     * explicitly, and a HomeworkRefreshEvent is passed on.
     */
    private fun reloadHomeworkPapers() {
        vgLoading("")
        val api = HomeworkPapersApi()
        api.prepare()
        api.homeworkId(homework.id)
        execute(api).a( { hideLoading() } ).a(a_2.a()).a ({
            homeworkPapers = it.homeworkPapers
            updateCheckButton(homeworkPapers)
            c_2.c().b(HomeworkRefreshEvent())
        }, ::handleResponseError)
    }

    /**
     * Adds factories in this order: papers, then test paper (only for test-paper homework), then
     * homework details. It must run after homework is set, because isTestPaper is read here.
     */
    private fun setupFragmentFactories() {
        fragmentFactories = LinkedHashMap()

        fragmentFactories += "" to { createHomeworkPapersFragment() }

        if (homework.isTestPaper()) {
            fragmentFactories += "" to { createTestPaperFragment() }
        }

        fragmentFactories += "" to { createHomeworkFragment() }

        // Only show tabs when there are more than one fragment
        if (fragmentFactories.size > 1) {
            tabLayout.visibility = View.VISIBLE
        }
    }

    private fun initTitle() {
        setPageTitle(homework.typeName())
    }

    /**
     * Ids of the students already in this workathon, used later to preselect them as publish
     * targets.
     */
    private fun preparePublish() {
        val filterStudentshipIds = workathoners.map { it.student.id }

        // 准备 teachership
        vgLoading("")
        // Waits for both teacherships and studentships. The teachership whose class matches the
        // workathon's class is kept, and the !! throws if the teacher has none. The studentship
        // list is replaced in place.
        e_2.a(
                fetchTeacherships(), fetchStudentships(),
                { teacherships: List<Teachership>, studentships: List<Studentship> ->
                    teachership = teacherships.find { it.clazz.id == workathon.clazz.id }!!
                    this.studentships.clear()
                    this.studentships.addAll(studentships)
                    ""
                }
        ).a(a_2.a()).a { hideLoading() }.a( {
            // Keeps only the class students that were already in the workathon. For example, if
            // the class has students 1, 2 and 3 and the workathoners are 1 and 3, then two
            // studentships are kept.
            val studentships = this.studentships.filter { filterStudentshipIds.contains(it.student.id) } as MutableList<Studentship>
            val selection = TeachershipSelection(teachership, studentships, null)

            // Opens publishing with one target selection and one courseware built from homework2,
            // so loadHomework must have finished first.
            startActivity<PublishMainActivity>("publishTargets" to (listOf(selection) as Serializable),
                    "choseCoursewares" to (listOf(ChoseCourseware(homework2.courseware.toV3Courseware(), null, homework2.schoolbook.id, homework2.courseware.textbookId)) as Serializable)
            )
        }, ::handleResponseError)
    }

    /**
     * initTabIdx is the pager page to select once the fragments exist; refreshAfterResult passes
     * the current page so the user stays on it.
     */
    fun loadHomework(initTabIdx: Int = 0) {
        e_2.a(
                fetchWorkathoners(),
                fetchAnswerSheets(),
                fetchHomeworkPapers(),
                dataCenter().subjectRepository().fetch(),
                dataCenter().clazzRepository().fetch(),
                fetchHomework(),
                { workathoners: List<Workathoner>, answerSheets: List<AnswerSheet>, homeworkPapers: List<HomeworkPaper>, subjects: List<Subject>, clazzes: List<Clazz>, homework2: com.ll100.leaf.model.Homework ->
                    this.homework2 = homework2
                    // Copies the lists into the activity's own mutable lists, so any code holding
                    // those list objects sees the new contents.
                    storeData(workathoners, homeworkPapers, answerSheets, subjects, clazzes)
                })
                .b { if (homework.isTestPaper()) {
                    // 试卷作业还需要加载这两块内容
                    fetchCoursewareRecord().b {
                        coursewareRecord = it
                        fetchTestPaperPartition()
                    }
                } else {
                    e_2.f()
                } }.a(a_2.a())
                .c {
                    hideLoading()
                    // Runs when the chain finishes, after the data above has been stored. It binds
                    // the header and builds the pager from the fresh fields.
                    workathonTestPaperHeader.bindWorkathon(workathoners, homeworkPapers, homework, workathon)

                    setupViewPager(initTabIdx)
                }.a( {
                    // The value from the test-paper branch becomes the partition used by
                    // createTestPaperFragment; any failure goes to handleResponseError.
                    testPaperPartition = it
                }, ::handleResponseError)
    }

    private fun setupViewPager(initTabIdx: Int) {
        // Each factory is invoked once here, so every call builds new fragment instances from the
        // current field values.
        fragments = fragmentFactories.mapValues { (_, factory) -> factory() }

        viewPager.adapter = HomeworkPagerAdapter(fragments, supportFragmentManager)
        viewPager.currentItem = initTabIdx
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * loadHomework only starts the requests, so the filter below reads the homeworkPapers held at
     * call time, not the reloaded ones.
     */
    private fun refreshAfterResult(initTabIdx: Int) {
        loadHomework(initTabIdx)

        // Papers that are finished but not yet checked still need review. If none remain, for
        // example all finished papers have a checkedAt, the header shows the reviewed state.
        val reviewHeader = homeworkPapers.filter { it.finishedAt != null }
                .filter { it.checkedAt == null }
        if (reviewHeader.isEmpty()) {
            workathonTestPaperHeader.showReviewed()
        }

        notifyFragments(homeworkPapers)
    }

    fun fetchAnswerSheets(): e_2<ArrayList<AnswerSheet>> {
        val api = AnswerSheetsRequest()
        api.prepare()
        api.homeworkId(homeworkId)
        return execute(api)
    }

    fun fetchHomeworkPapers(): e_2<ArrayList<HomeworkPaper>> {
        val api = HomeworkPapersRequest()
        api.prepare()
        api.homeworkId(homeworkId)
        return execute(api)
    }

    fun fetchHomework(): e_2<com.ll100.leaf.model.Homework> {
        val api = HomeworkRequest()
        api.prepare()
        api.homeworkId(homework.id)
        return execute(api)
    }

    fun fetchStudentships(): e_2<ArrayList<Studentship>> {
        val api = ListStudentshipsApi()
        api.prepare()
        api.clazzId(workathon.clazz.id)
        return execute(api)
    }

    fun fetchTeacherships(): e_2<ArrayList<Teachership>> {
        val api = TeacherClazzRequest()
        api.prepare()
        return execute(api)
    }

    fun fetchCoursewareRecord(): e_2<CoursewareRecord> {
        val api = CoursewareRecordRequest()
        api.prepare()
        api.coursewareToken(homework.coursewareToken)
        return execute(api)
    }

    fun fetchTestPaperPartition(): e_2<TestPaper> {
        val api = TestPaperRequest()
        api.prepare()
        api.testPaperId(coursewareRecord?.testPaper?.id)
        api.partitionId(homework.testPaperPartitionId)
        return execute(api)
    }

    fun fetchWorkathoners(): e_2<ArrayList<Workathoner>> {
        val api = WorkathonersRequest()
        api.prepare()
        api.workathonId(workathon.id)
        return execute(api)
    }

    fun bindHeader() {
        workathonTestPaperHeader.showWorkathonTimes(workathon)
        workathonTestPaperHeader.showCoursewareName(homework)
    }

    private fun updateCheckButton(homeworkPapers: List<HomeworkPaper>) {
        // Keeps only sheets with pendingQuestionsCount above 0. A count of 0 or less means the
        // sheet has nothing left to check.
        val canReview = answerSheets.filterNot { it.pendingQuestionsCount <= 0 }

        if (canReview.isNotEmpty()) {
            // Opens the checking screen for result with the companion requestCode;
            // onActivityResult then refreshes this screen.
            val intent = intentFor<CheckTestPaperActivity>("homework" to homework2, "workathoners" to (workathoners as Serializable))
            startActivityForResult(intent, requestCode)
        } else {
            workathonTestPaperHeader.showReviewed()
        }

        notifyFragments(homeworkPapers)
    }

    /**
     * Assumes the papers fragment is first and the test paper fragment is last in factory order. A
     * failed cast gives null and skips that fragment.
     */
    private fun notifyFragments(homeworkPapers: List<HomeworkPaper>) {
        val homeworkPapersFragment = fragments.values.first() as? HomeworkPapersFragment
        homeworkPapersFragment?.updateHomeworkPapers(homeworkPapers)
        homeworkPapersFragment?.refresh()
        val testPaperFragment = fragments.values.last() as? TestPaperFragment
        testPaperFragment?.refresh()
    }

    /**
     * Clears and refills each list instead of reassigning it, so fragments that were created with
     * these list objects keep seeing current data.
     */
    private fun storeData(workathoners: List<Workathoner>, homeworkPapers: List<HomeworkPaper>, answerSheets: List<AnswerSheet>, subjects: List<Subject>, clazzes: List<Clazz>) {
        this.workathoners.clear()
        this.workathoners.addAll(workathoners)

        this.homeworkPapers.clear()
        this.homeworkPapers.addAll(homeworkPapers)

        this.answerSheets.clear()
        this.answerSheets.addAll(answerSheets)

        this.subjects.clear()
        this.subjects.addAll(subjects)

        this.clazzes.clear()
        this.clazzes.addAll(clazzes)
    }

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)

        // Every later fetch depends on these three lookups. The !! throws if the workathon holds
        // no homework with this id.
        homeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = (intent.getSerializableExtra("workathon") as Workathon)
        homework = workathon.homeworks.find { it.id == homeworkId }!!

        bindHeader()
        initTitle()
        
        // Must run before loadHomework, whose completion calls setupViewPager to invoke these
        // factories.
        setupFragmentFactories()
        loadHomework()

        workathonTestPaperHeader.checkHomeworkButton.setOnClickListener {
            reloadHomeworkPapers()
        }

        floatingActionMenu.setClosedOnTouchOutside( true)

        republishButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_publish))
        republishButton.setOnClickListener {
            floatingActionMenu.closeMenu( true)
            preparePublish()
        }
        remindButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_remind))
        remindButton.setOnClickListener {
            floatingActionMenu.closeMenu( true)
            // Sends a reminder for this homework; on success it hides loading and shows a message.
            vgLoading("")
            val api = HomeworkRemindRequest()
            api.prepare()
            api.homeworkId(homework.id)
            execute(api)
                    .a(a_2.a())
                    .a( { hideLoading(); showMessage("") }, ::handleResponseError)
        }
    }

    /**
     * Refreshes only when resultCode equals the companion's value of 100, keeping the user on the
     * same page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Companion.requestCode) {
            refreshAfterResult(viewPager.currentItem)
        }
    }

    /**
     * Pages follow the map's key iteration order: titles holds the keys, and getItem looks each
     * fragment up by the key at that position.
     */
    inner class HomeworkPagerAdapter(private var map: Map<String, Fragment>, fm: FragmentManager) : androidx.fragment.app.o(fm) {
        private var titles = map.keys.toList()

        override fun getCount(): Int = map.size

        override fun getItem(position: Int): Fragment {
            val key = titles[position]
            return map.getValue(key)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        /**
         * Returning null means the adapter saves no state of its own.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }

    companion object {
        /**
         * Used both as the request code for the checking screen and as the value onActivityResult
         * compares resultCode against.
         */
        var requestCode: Int = 100
    }
}
