/*
 * Hosts a paged answering screen: initPageViewList filters entries by partition, lets subclasses
 * build presenter.pages through preparePages, and installs a ViewPager whose adapter picks a
 * fragment type per page. onSessionReady must run first, since it creates the AnswerInputManager
 * presenter, reads intent extras, picks tapeAction from scoringMode and builds the UploadQueue
 * that sends answers through it. Moving between pages submits the current QuestionPage's answers,
 * adds elapsed seconds to the previous page's inputs and refreshes the upload queue, whose state
 * drives the status text. An extra preview page follows presenter.pages while testing and the
 * presenter is not ready.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import app.metadata.Version
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionState
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoringMode
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.request.AnswerSheetTapeRequest
import com.ll100.leaf.request.TapeRequest
import com.ll100.leaf.request.TestPaperAnswerSheetTapeRequest
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.DateFormatUtils
import com.ll100.leaf.utils.ScoreFormatter
import com.ll100.leaf.utils.TimerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import viewbinding.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import org.joda.time.Seconds
import java.io.Serializable

/**
 * Implements RecognitionCallback by toggling the floating suite and preview buttons, and TimerView
 * by rendering spentTime on each tick; subclasses customize it through loadIntentExtras,
 * onIntentLoaded, preparePages and updatePageUI.
 */
@Version(R.layout.activity_homework_answer)
open class ResultCodes : AccountActivity(), RecognitionCallback, TimerView {

    companion object {
        /**
         * onActivityResult compares the resultCode from launched screens against these values; any
         * other code falls through to the superclass.
         */
        var HOMEWORK_RESULT_CODE = 0x01
        var SUITE_BUTTON_RESULT_CODE = 0x66
        var PREVIEW_BUTTON_RESULT_CODE = 0x67
    }

    /**
     * Created in onSessionReady after configureTapeAction; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var uploadManager: UploadQueue

    /**
     * Supplied for TimerView; onTick shows spentTime and returns early while it is null.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    val viewPager: ScrollControlViewPager by bindView(R.id.homework_answer_viewpager)
    val spentTimeTextView: TextView by bindView(R.id.homework_answer_spent_time)
    val pageCountTextView: TextView by bindView(R.id.homework_answer_sum)
    val currentQuestionCountTextView: TextView by bindView(R.id.homework_answer_currentCount)
    val finishedTextView: TextView by bindView(R.id.homework_answer_finished)
    val statusTextView: TextView by bindView(R.id.status_text)
    val statusDetailTextView: TextView by bindView(R.id.status_detail)
    val suiteButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_show_suite)
    val previewButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_preview_suite)
    val reminderSection: RelativeLayout by bindView(R.id.reminder_section)

    /**
     * Start of the interval being timed for the page shown before the current one; updateSpentTime
     * reads it and restarts it on every recorded page change.
     */
    private var timer: DateTime = DateTime.now()
    /**
     * Replaced with the server's response after each successful upload, so later uploads send the
     * latest record's id.
     */
    var answerSheet: HomeworkRecord? = null
    /**
     * hasPreviewPage reads this field; the same-named parameter of initPageViewList is only
     * forwarded to preparePages.
     */
    var revisionItems: List<QuestionState> = ArrayList()
    var interpretation: QuestionDetailIndex? = null
        private set
    var previewFragmentClass: Class<out TestablePreviewFragment2>? = null
        private set
    lateinit var presenter: AnswerInputManager
    /**
     * Alias for presenter: reading or writing it goes to the same lateinit field.
     */
    var inputManager: AnswerInputManager get() = presenter; set(value) { presenter = value }
    /**
     * Prevents overlapping submissions from the menu button and from page swipes; cleared in
     * doFinally whether the submission succeeds or fails.
     */
    private var submitting = false
    var testing = false
        private set
    var schoolbook: Schoolbook? = null
        private set
    /**
     * Set by configureTapeAction to the request for the current scoringMode, or null;
     * recordPageChange skips timing and uploading while it is null.
     */
    var tapeAction: ((List<AnswerRecord>, HomeworkRecord) -> Observable<HomeworkRecord>)? = null
        private set
    var scoringMode: ScoringMode? = null
    /**
     * Read inside tapeAction only when an upload runs, and asserted non-null there.
     */
    var testPaperId: Long? = 0
    var homeworkId: Long? = 0
    /**
     * -1, also the default when the extra is absent, makes initPageViewList keep every entry; any
     * other value keeps only entries of that partition.
     */
    private var partitionId: Long? = -1
    var ticketCode: String? = null
        private set
    var remindString: String? = null

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        // The presenter has to exist before loadIntentExtras, which sets its language and calls
        // updateReminder, which reads isReady.
        presenter = AnswerInputManager(this)
        // Extras are read before configureTapeAction, so any scoringMode set during
        // loadIntentExtras or its onIntentLoaded hook is in place when the upload request is
        // chosen.
        loadIntentExtras()
        if (testing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        configureTapeAction()
        // The upload callback requires tapeAction and answerSheet to be non-null when it runs. On
        // success it stores the returned record as answerSheet, reloads its answer inputs into the
        // presenter and emits OK.
        uploadManager = UploadQueue(presenter) { userInputs: List<AnswerRecord> ->
            tapeAction!!(userInputs, answerSheet!!).flatMap {
                answerSheet = it
                presenter.setAnswerInputs(answerSheet!!.answerInputs)
                Observable.just("OK")
            }
        }
        observeUploadState()
        // Opens the suite dialog for a SuitePage, gathering questions and entries from every
        // QuestionDetailIndex item of that suite; teachers get the extra view, and teachers or
        // subscribers to ticketCode get the advanced view. The button stays hidden until the
        // dialog returns PREVIEW_BUTTON_RESULT_CODE.
        previewButton.setOnClickListener {
            val suitePage = presenter.pages[viewPager.currentItem] as? SuitePage
                    ?: return@setOnClickListener
            val suiteId = suitePage.suite.id
            val questionDetailIndex = presenter.questionPageRepo.suiteId.getAll(suiteId)
            val questions = arrayListOf<Any>()
            val entries = arrayListOf<Any>()
            for (item in questionDetailIndex) {
                questions.addAll(item.questions)
                entries.addAll(item.entries)
            }
            val account = requireAccount()
            val canExtraIntent = account.isTeacher
            val canAdvanced = account.isTeacher || account.subscribed(ticketCode)
            startActivityForResult(intentFor<QuestionSuiteDialog>(
                    "suiteId" to suiteId,
                    "entries" to entries,
                    "questions" to questions,
                    "showExtra" to canExtraIntent,
                    // show ADVANCED
                    "showAdvanced" to canAdvanced
            ), 0)
            previewButton.visibility = View.GONE
        }
        // From a QuestionPage, finds the last suite page for the first question's suiteId and
        // opens its preview; nothing happens if the page is not a QuestionPage or that id is null.
        // The button reappears on SUITE_BUTTON_RESULT_CODE.
        suiteButton.setOnClickListener {
            val questionPage = presenter.pages[viewPager.currentItem] as? QuestionPage ?: return@setOnClickListener
            val suiteId = questionPage.questionList.first().suiteId ?: return@setOnClickListener
            val suitePage = presenter.suitePageRepo.suiteId.getLast(suiteId)
            startActivityForResult(intentFor<QuestionSuitePreviewDialog>(
                    "suiteId" to suiteId,
                    "suite" to suitePage!!.suite as Serializable,
                    "entries" to suitePage.entries as Serializable), 0)
            suiteButton.visibility = View.GONE
        }
        // Shows the upload dialog as a fragment over the content view, added to the back stack so
        // Back removes it.
        statusDetailTextView.setOnClickListener {
            val uploadDialog = UploadDialogFragment()
            val ft = supportFragmentManager.beginTransaction()
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft.add(android.R.id.content, uploadDialog)
            ft.addToBackStack(null)
            ft.commit()
        }
    }

    /**
     * Also wires the menu button to submitCurrentPage, which is how that button advances pages.
     */
    protected open fun loadIntentExtras() {
        schoolbook = extraOf<Schoolbook>("schoolbook")
        remindString = intent.getStringExtra("remindString")
        interpretation = extraOf<QuestionDetailIndex>("interpretation")
        previewFragmentClass = extraOf<Class<out TestablePreviewFragment2>>("previewFragmentClass")
        testing = intent.getBooleanExtra("testing", false)
        answerSheet = extraOf<HomeworkRecord>("answerSheet3")
        ticketCode = intent.getStringExtra("ticketCode")
        partitionId = intent.getLongExtra("testPaperPartitionId", -1)
        schoolbook?.let {
            presenter.language = it.subjectCode
        }
        menuButton!!.setOnClickListener {
            submitCurrentPage()
        }

        onIntentLoaded()
        // Runs after onIntentLoaded so changes made there to remindString or testing are
        // reflected.
        updateReminder()
    }

    open fun onIntentLoaded() {}

    /**
     * While testing with the presenter not ready the whole reminder section is hidden. Otherwise a
     * non-null remindString shows the section with that text; a null one hides only the text view
     * and leaves the section as it was.
     */
    fun updateReminder() {
        if (testing && !presenter.isReady) {
            reminderSection.visibility = View.GONE
            return
        }
        if (remindString != null) {
            reminderSection.visibility = View.VISIBLE
            finishedTextView.text = remindString
        } else {
            finishedTextView.visibility = View.GONE
        }
    }

    fun setSuiteVisible(visible: Boolean) {
        suiteButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setPreviewVisible(visible: Boolean) {
        previewButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Recording state controls the suite button and enabled state the preview button.
     */
    override fun onRecordingChanged(recording: Boolean) = setSuiteVisible(recording)

    override fun onEnabledChanged(enabled: Boolean) = setPreviewVisible(enabled)

    /**
     * Each state change is shown on the main thread: failed shows the failure text and the detail
     * link, uploading shows progress text without the link, any other state hides both. An
     * EmptyPlaceholder event is posted for every state, and errors from the subject are ignored.
     */
    private fun observeUploadState() {
        uploadManager
                .stateSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ state: UploadQueue.UploadState ->
                    if (state === UploadQueue.UploadState.failed) {
                        showUploadFailed()
                    } else if (state === UploadQueue.UploadState.uploading) {
                        showUploading()
                    } else {
                        hideUploadStatus()
                    }
                    EventBus.getDefault().post(EmptyPlaceholder())
                }) { }
    }

    /**
     * The preview position has no entry in presenter.pages, so only the floating buttons are
     * hidden there; other pages reset their own views. With pageCount 5, positions 0 to 3 show the
     * menu button and position 4 hides it.
     */
    open fun updatePageUI(position: Int) {
        if (isPreviewPosition(position)) {
            setSuiteVisible(false)
            setPreviewVisible(false)
        } else {
            val currentPage = presenter.pages[position]
            currentPage.resetView(this, presenter.suitePageRepo)
        }

        currentQuestionCountTextView.text = (position + 1).toString()
        pageCountTextView.text = pageCount().toString()
        menuButton!!.visibility = View.VISIBLE
        setMenuTitle("下一页")
        if (position >= pageCount() - 1) {
            menuButton!!.visibility = View.GONE
        }
    }

    /**
     * Submits the current QuestionPage, or uses OK for other pages, then, if the fragment the
     * adapter holds for this position implements AvailabilityChecker, waits for its check. Only
     * after both succeed does the pager move forward one page, never past the last; errors are
     * shown instead.
     */
    fun submitCurrentPage() {
        if (submitting) return
        submitting = true

        val position = viewPager.currentItem
        val submit = (presenter.pages[position] as? QuestionPage)?.submitAnswer(presenter, this) ?: Observable.just("OK")
        ((viewPager.adapter?.instantiateItem(viewPager, position) as? AvailabilityChecker)
                ?.let { checker ->
                    submit.flatMap { checker.checkAvailability() }.map { "" }
                } ?: submit)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { submitting = false }
                .subscribe({
                    if (position < pageCount() - 1) {
                        viewPager.currentItem = position + 1
                    }
                }) { showError(it) }
    }

    /**
     * data must carry an entryId extra when the result is HOMEWORK_RESULT_CODE; the pager then
     * jumps to the page holding that entry.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == HOMEWORK_RESULT_CODE) {
            val selectedEntryId = data!!.extras!!.getLong("entryId")
            selectEntry(selectedEntryId)
        } else if (resultCode == SUITE_BUTTON_RESULT_CODE) {
            suiteButton.visibility = View.VISIBLE
        } else if (resultCode == PREVIEW_BUTTON_RESULT_CODE) {
            previewButton.visibility = View.VISIBLE
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * While testing with the presenter not ready, leaving needs confirmation and then returns
     * TestPaperActivity.refreshResultCode; otherwise the screen simply finishes.
     */
    override fun onBackPressed() {
        if (testing && !presenter.isReady) {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle("是否确定要退出?")
            builder.setPositiveButton("确定") { _, _ ->
                setResult(TestPaperActivity.refreshResultCode, Intent())
                finish()
            }
            builder.setNegativeButton("取消", { _, _ -> })
            showBuilderDialog(builder)
        } else {
            finish()
        }
    }

    /**
     * Releases the audio player and clears the video player library's saved progress before the
     * activity goes away.
     */
    override fun onDestroy() {
        presenter.player.release()
        cn.jzvd.JZUtils.clearSavedProgress(this, null)
        super.onDestroy()
    }

    /**
     * Pauses audio and releases all videos whenever the screen stops being visible.
     */
    override fun onStop() {
        presenter.player.pause()
        cn.jzvd.Jzvd.releaseAllVideos()
        super.onStop()
    }

    /**
     * Called on each page selection before updatePageUI, so timing and the upload refresh happen
     * only when an upload request exists.
     */
    fun recordPageChange(position: Int) {
        if (tapeAction == null) {
            return
        }
        updateSpentTime(position)
        uploadManager.refresh()
    }

    fun hideUploadStatus() {
        statusTextView.visibility = View.GONE
        statusDetailTextView.visibility = View.GONE
    }

    fun showUploadFailed() {
        statusTextView.visibility = View.VISIBLE
        statusDetailTextView.visibility = View.VISIBLE
        statusTextView.text = "上传失败..."
    }

    fun showUploading() {
        statusTextView.visibility = View.VISIBLE
        statusDetailTextView.visibility = View.GONE
        statusTextView.text = "上传中..."
    }

    /**
     * Credits the seconds since the last change to the page before position, split evenly over its
     * questions' inputs with integer division: 30 seconds over 4 inputs adds 7 to each. It applies
     * only when position is above 0 and below presenter.pages.size - 1; with 5 pages, position 2
     * credits page 1 while position 4 credits nothing. With no matching inputs the loop never
     * runs, so no division by zero occurs. The timer restarts in every case.
     */
    private fun updateSpentTime(position: Int) {
        val now = DateTime.now()
        val interval = Seconds.secondsBetween(timer, now)
        val duration = interval.seconds
        if (position > 0 && presenter.pages.size - 1 > position) {
            val questionPage = presenter.pages[position - 1]
            if (questionPage is QuestionPage) {
                val entryIds = questionPage.questions.map { it.id }
                val userInputs = presenter.userInputs
                        .filter { (_, userInput) ->
                            entryIds.contains(userInput.questionId)
                        }
                for (input in userInputs.values) {
                    input.spentTime += duration / userInputs.size
                }
            }
        }
        timer = DateTime.now()
    }

    /**
     * pagingEnabled on ScrollControlViewPager gates swiping; the scroll listener in
     * initPageViewList toggles it too.
     */
    fun disablePaging() {
        viewPager.pagingEnabled = false
    }

    fun enablePaging() {
        viewPager.pagingEnabled = true
    }

    /**
     * Must run after onSessionReady. Filters entries by partitionId, lets preparePages fill the
     * pages, runs MergeLastPageRule over the filtered entries, starts the timer and installs the
     * adapter and listener, then opens the page for the intent's entryId or falls back to page 0.
     */
    fun initPageViewList(
            entries: List<TestPaperEntry>,
            questionRepo: QuestionIdCollector,
            suiteRepo: MediaLoader,
            revisionItems: List<QuestionState> = ArrayList()
    ) {
        dismissDialog()
        val filteredPages =
                if (partitionId == -1L) entries else entries.filter { it.partitionId == partitionId }
        preparePages(filteredPages, revisionItems, questionRepo, suiteRepo)
        val builder = MergeLastPageRule(true)
        builder.process(
                filteredPages,
                questionRepo,
                suiteRepo)
        ArrayList(builder.buildPages())
        TimerView.TimerHelper.startTimer(this)
        viewPager.adapter = AnswerPagerAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                recordPageChange(position)
                updatePageUI(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Positions past presenter.pages, such as the preview page, have nothing to
                // submit.
                if (viewPager.currentItem > presenter.pages.size - 1) {
                    return
                }
                val currentPage = presenter.pages[viewPager.currentItem]
                // Each scroll state change on a QuestionPage submits its answers unless a menu
                // submission is in progress; when the scroll is settling, paging stays off until
                // that submission succeeds or fails.
                if (currentPage is QuestionPage && !submitting) {

                    if (state == ViewPager.SCROLL_STATE_SETTLING) {
                        viewPager.pagingEnabled = false
                    }

                    currentPage.submitAnswer(presenter, this@ResultCodes).subscribe({ viewPager.pagingEnabled = true }) {
                        viewPager.pagingEnabled = true
                        showError(it)
                    }
                }
            }
        })

        if (!selectEntry(intent.getLongExtra("entryId", -1L))) {
            updatePageUI(0)
        }
    }

    /**
     * Hook for subclasses to build presenter.pages; the base does nothing.
     */
    open fun preparePages(
            entries: List<TestPaperEntry>,
            revisionItems: List<QuestionState>,
            questionRepo: QuestionIdCollector,
            suiteRepo: MediaLoader
    ) {
    }

    /**
     * The preview page exists only while testing, before the presenter is ready and with no
     * revision items.
     */
    fun hasPreviewPage(): Boolean {
        return testing && !presenter.isReady && revisionItems.isEmpty()
    }

    fun isPreviewPosition(position: Int): Boolean {
        return hasPreviewPage() && position == pageCount() - 1
    }

    /**
     * One more than presenter.pages.size when the preview page exists, so 4 pages give a count of
     * 5 with the preview at index 4.
     */
    fun pageCount(): Int {
        return if (hasPreviewPage()) presenter.pages.size + 1 else presenter.pages.size
    }

    /**
     * Returns null when the extra is absent or not a T, since as? yields null on a mismatch.
     */
    protected inline fun <reified T> extraOf(name: String) = intent.getSerializableExtra(name) as? T

    /**
     * Moves the pager to the first page whose entries contain entryId and returns true, or returns
     * false and leaves the pager where it is.
     */
    fun selectEntry(entryId: Long): Boolean {
        var pageIndex = -1

        for (i in presenter.pages.indices) {
            val page = presenter.pages[i]
            if (page.entries.any { it.id == entryId }) {
                pageIndex = i
                break
            }
        }

        if (pageIndex >= 0) {
            viewPager.currentItem = pageIndex
            return true
        } else {
            return false
        }
    }

    /**
     * Picks the upload request for scoringMode; each lambda reads testPaperId or homeworkId only
     * when invoked and asserts it non-null then. Any other mode, including null, leaves tapeAction
     * null, which turns off time recording and uploads on page change.
     */
    fun configureTapeAction() {
        when (scoringMode) {
            ScoringMode.stt -> tapeAction = { userInputs, answerSheet ->
                request(TapeRequest().apply {
                    setEndpoint()
                    setTestPaperId(this@ResultCodes.testPaperId!!)
                    setAnswerSheetId(answerSheet.id)
                    setUserInputs(userInputs)
                })
            }
            ScoringMode.ttt -> tapeAction = { userInputs, answerSheet ->
                request(TestPaperAnswerSheetTapeRequest().apply {
                    prepare()
                    setTestPaper(this@ResultCodes.testPaperId!!)
                    setAnswerSheet(answerSheet.id)
                    setUserInputs(userInputs)
                })
            }
            ScoringMode.swt -> tapeAction = { userInputs, answerSheet ->
                request(AnswerSheetTapeRequest().apply {
                    setTapePath()
                    setHomeworkId(this@ResultCodes.homeworkId!!)
                    setAnswerSheetId(answerSheet.id)
                    addUserInputs(userInputs)
                })
            }
            else -> tapeAction = null
        }
    }

    /**
     * Does nothing until spentTime has been set.
     */
    override fun onTick() {
        val spentTime = this.spentTime ?: return
        spentTimeTextView.text = "已用时 ${DateFormatUtils.formatMinutesSeconds(spentTime)}"
    }

    /**
     * Returns OK without using key or json.
     */
    override fun evaluate(key: String, json: List<Map<String, Any>>): Observable<String> {
        return Observable.just("OK")
    }

    /**
     * Maps each pager position to a fragment type, then builds that fragment with the account's
     * permission flags.
     */
    inner class AnswerPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        /**
         * The preview position is checked first because it has no page in presenter.pages.
         * QuestionEntryVariant and EntryAttachment pages share the question fragment; a page
         * matching none of the listed types gets TestPaperPageFragment2.
         */
        fun pageType(position: Int): String {
            if (isPreviewPosition(position)) {
                return "TestablePreviewFragment"
            }
            val evaluator = presenter.pages[position]
            if (evaluator is QuestionEntryVariant || evaluator is EntryAttachment) {
                return "QuestionPageFragment"
            } else if (evaluator is SuitePage) {
                return "SuitePageFragment"
            } else if (evaluator is ConditionalEntry) {
                return "SpeakablePageFragment"
            } else {
                return "TestPaperPageFragment"
            }
        }

        override fun getItem(position: Int): Fragment {
            return createFragment(pageType(position), position)
        }

        /**
         * Teachers get the extra flag; teachers or subscribers to ticketCode get the advanced
         * flag. The preview fragment is created reflectively from previewFragmentClass, which must
         * be set, and receives the position, schoolbook and the presenter's user inputs.
         */
        private fun createFragment(type: String, position: Int): Fragment {
            val account = requireAccount()
            val canExtraIntent = account.isTeacher
            val canAdvanced = account.isTeacher || account.subscribed(ticketCode)
            return when (type) {
                "TestablePreviewFragment" -> {
                    val instance = previewFragmentClass!!.newInstance()
                    val args = bundleOf(
                            "position" to position,
                            "schoolbook" to schoolbook,
                            "userInputs" to presenter.userInputs as Serializable
                    )
                    instance.arguments = args
                    instance
                }
                "QuestionPageFragment" -> InputFragment.newInstance(
                        position,
                        testing,
                        canAdvanced,
                        canExtraIntent)

                "SuitePageFragment" -> {
                    TestPaperPageFragment.newInstance(position)
                }
                "SpeakablePageFragment" -> {
                    // Outside testing with existing user inputs this reuses
                    // TestPaperPageFragment2; otherwise it builds TestablePageFragment with a
                    // grade level parsed from the account's primary grade, or from the
                    // schoolbook's grade when that is absent.
                    if (!testing && presenter.userInputs.isNotEmpty()) {
                        TestPaperPageFragment2.newInstance(
                                position,
                                testing,
                                canAdvanced,
                                canExtraIntent)
                    } else {
                        val attributes = account.primaryGrade?.code ?: schoolbook?.gradeCode
                        val level = ScoreFormatter.parseGradeLevel(attributes)

                        TestablePageFragment.newInstance(
                                position,
                                canAdvanced,
                                canExtraIntent,
                                level,
                                schoolbook?.subjectCode)
                    }
                }
                else -> TestPaperPageFragment2.newInstance(
                        position,
                        testing,
                        canAdvanced,
                        canExtraIntent)
            }
        }

        /**
         * Uses pageCount so the preview page is included.
         */
        override fun getCount(): Int {
            return pageCount()
        }

    }


}

/**
 * Second name for the same class.
 */
typealias TestablePageActivity = ResultCodes
