/*
 * Shows one homework question to a teacher, read-only with scores and interpretation, and splits
 * the class's workathoners into those whose answer sheets still have pending inputs for that
 * question and those that do not. onCreateLoad reads the intent extras, then fetchData runs the
 * answer-sheet and interpretation requests together and, on the main thread, partitions the sheets
 * and draws the question. Tapping a student opens QuestionReviseActivity, and a matching result
 * swaps the revised sheet in and partitions again. The suite audio player and its event
 * subscriptions are kept in fields so onDestroy can release them.
 */
package com.ll100.leaf.ui.teacher_homework

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_talk.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.AnswerSheetListRequest
import com.ll100.leaf.client.InterpretationRequest
import com.ll100.leaf.model.AnswerSheet
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.FormattedContent
import com.ll100.leaf.model.Homework
import com.ll100.leaf.model.InputStatus
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ChoiceView
import com.ll100.leaf.ui.common.testable.ContentView
import com.ll100.leaf.ui.common.testable.EntryProps
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.ScoreInputView
import com.ll100.leaf.ui.common.testable.SuiteView
import com.ll100.leaf.ui.common.testable.TestPaperPresenter
import com.ll100.leaf.ui.common.testable.TextAreaQuestionView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.PlaybackState
import com.ll100.leaf.utils.PlayerEvents
import com.ll100.leaf.v3.model.Workathoner
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import ui.kit.annotation.LayoutId

@LayoutId(R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : BaseActivity() {
    /**
     * Replaced from the "workathoners" extra in onCreateLoad, and matched to answer sheets by
     * student id.
     */
    private var workathoners = ArrayList<Workathoner>()
    lateinit var homework: Homework
    lateinit var questionEntry: TestPaperEntry
    lateinit var question: Question
    lateinit var testPaper: TestPaper
    lateinit var interpretation: Interpretation
    var questionSuite: QuestionSuite? = null
        private set
    /**
     * Replaced by the fetched list in fetchData and then updated in place by onActivityResult, so
     * it is the source both partition lists are rebuilt from.
     */
    var answerSheets: List<AnswerSheet> = arrayListOf()
    /**
     * Both partition lists are cleared and refilled on every getCheckedAnswerSheets call, never
     * edited elsewhere.
     */
    private val uncheckedAnswerSheets = mutableListOf<AnswerSheet>()
    private val checkedAnswerSheets = mutableListOf<AnswerSheet>()
    val audioControlPanelView: AudioControlPanelView by bindView(R.id.audio)
    val checkedLayout: LinearLayout by bindView(R.id.workathoner_homework_checked_layout)
    val checkedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_checked)
    val uncheckedLayout: LinearLayout by bindView(R.id.workathoner_homework_unchecked_layout)
    val uncheckedRecycleView: RecyclerView by bindView(R.id.workathoner_homework_state_unchecked)
    val contentLayout: LinearLayout by bindView(R.id.content_layout)
    /**
     * Collects the progress and state subscriptions made by bindAudioPlayer; disposed in
     * onDestroy.
     */
    private val audioDisposables = CompositeDisposable()
    /**
     * Kept only so onDestroy can stop the player created in renderQuestion.
     */
    private var suiteAudioPlayer: AudioPlayer? = null

    /**
     * Partitions answerSheets for the current question, maps each side to workathoners, sets which
     * sections are visible and rebuilds both adapters, which is why it can simply be called again
     * after a revision.
     */
    private fun getCheckedAnswerSheets() {
        uncheckedAnswerSheets.clear()
        checkedAnswerSheets.clear()
        // A sheet stays unchecked while any of its inputs for this question is still pending
        answerSheets.forEach { answerSheet ->
            var currentQuestionInputs = answerSheet.userInputs.filter { it.questionId == question.id }
            // A sheet with no inputs for this question gives an empty filter, firstOrNull returns
            // null, and the sheet counts as checked.
            if (currentQuestionInputs.firstOrNull { it.status == InputStatus.pending } != null) {
                uncheckedAnswerSheets.add(answerSheet)
            } else {
                checkedAnswerSheets.add(answerSheet)
            }
        }
        // Example: sheets for students 1 (pending) and 2 (none pending) give unchecked ids [1] and
        // checked ids [2]; a workathoner whose student has no sheet lands in neither list, and
        // each workathoner must have a non-null student.
        val checkedStudentIds = checkedAnswerSheets.map { it.studentId }
        val uncheckedStudentIds = uncheckedAnswerSheets.map { it.studentId }
        val checkedWorkathoners = workathoners.filter { checkedStudentIds.contains(it.student!!.id) }
        val uncheckedWorkathoners = workathoners.filter { uncheckedStudentIds.contains(it.student!!.id) }

        // When both lists have entries, both lists are shown. When both are empty, neither
        // visibility is changed.
        if (checkedWorkathoners.isNotEmpty()) {
            checkedLayout.visibility = View.VISIBLE
            uncheckedLayout.visibility = if (uncheckedWorkathoners.isNotEmpty()) View.VISIBLE else View.GONE
        }

        if (uncheckedWorkathoners.isNotEmpty()) {
            uncheckedLayout.visibility = View.VISIBLE
            checkedLayout.visibility = if (checkedWorkathoners.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Both adapters route taps to launchQuestionRevise with the tapped sheet and workathoner.
        checkedRecycleView.adapter =
            WorkathonerSheetAdapter(checkedWorkathoners, checkedAnswerSheets, this, questionEntry, homework) { answerSheet, workathoner ->
                launchQuestionRevise(answerSheet, workathoner)
            }

        checkedRecycleView.layoutManager =
            LinearLayoutManager(this)

        uncheckedRecycleView.adapter =
            WorkathonerSheetAdapter(
                uncheckedWorkathoners,
                uncheckedAnswerSheets,
                this,
                questionEntry, homework
            ) { answerSheet, workathoner ->
                launchQuestionRevise(answerSheet, workathoner)
            }

        uncheckedRecycleView.layoutManager =
            LinearLayoutManager(this)
    }

    /**
     * Needs interpretation to be set, so it only runs after fetchData's zip has stored it.
     */
    private fun renderQuestion() {
        val testPaperPresenter = TestPaperPresenter(this)
        testPaperPresenter.editable = false
        testPaperPresenter.showScore = true
        testPaperPresenter.showInterpretation = true
        // The interpretation is built before the presenter receives it.
        interpretation.build()
        testPaperPresenter.interpretation = interpretation
        // Posting defers drawing until contentLayout has been laid out, so measuredWidth is real.
        // Example: 1080 px wide at density 3 gives 1080 - 60 = 1020 px for content.
        contentLayout.post {
            val parentWidth = contentLayout.measuredWidth - dip(20)
            val mainTextColor = ContextCompat.getColor(this, R.color.testable_text_color)
            val entryProps = EntryProps(17f,
                parentWidth,
                -1L, mainTextColor)
            if (questionEntry.isQuestion) {
                val questionView = QuestionView(this, null)
                val question = questionEntry.question!!
                val questionProps = QuestionProps(
                    17f,
                    parentWidth,
                    question,
                    questionEntry.questionNo,
                    testPaperPresenter,
                    questionEntry.id,
                    mainTextColor,
                    true,
                    true)
                // A hidden suite draws no SuiteView, but its audio panel is still set up when it
                // has audio media.
                this.questionSuite?.also {
                    if (!it.hide) {
                        val suiteView = SuiteView(this, questionProps)
                        suiteView.setSuite(it)
                        val layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        layoutParams.gravity = Gravity.LEFT
                        suiteView.titleLayout.layoutParams = layoutParams
                        suiteView.dividerView.visibility = View.VISIBLE

                        contentLayout.addView(suiteView)
                    }
                    // Audio needs both a media URL and the audio media type; otherwise the panel
                    // keeps its layout visibility.
                    if (it.mediaUrl != null && it.mediaType == MediaType.audio) {
                        audioControlPanelView.visibility = View.VISIBLE
                        val audioPlayer = AudioPlayer()
                        suiteAudioPlayer = audioPlayer
                        audioPlayer.load()
                        // The panel is synced to the player's current state before any events
                        // arrive; progress is shown only for playing or paused, else the panel is
                        // reset.
                        this.updateAudioPanel(audioControlPanelView, audioPlayer.state)

                        if (listOf(PlaybackState.PLAYING, PlaybackState.PAUSED).contains(audioPlayer.state)) {
                            audioControlPanelView.progress(audioPlayer.position, it.mediaDuration?.toDouble() ?: audioPlayer.duration)
                        } else {
                            audioControlPanelView.reset()
                        }
                        this.bindAudioPlayer(audioControlPanelView, audioPlayer, it)
                        audioControlPanelView.bind(it, testPaperPresenter)
                    }
                }

                questionView.bind(questionProps)
                contentLayout.addView(questionView)

                // Select and boolean questions add a choice list under the question body.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val choiceView = ChoiceView(this)
                    choiceView.bind(questionProps)
                    contentLayout.addView(choiceView)
                }

                if (question.type == QuestionType.textarea) {
                    val textAreaQuestionView = TextAreaQuestionView(this, questionProps)
                    textAreaQuestionView.render()
                    // Turning off touch focus keeps the text area from taking input on this review
                    // screen.
                    textAreaQuestionView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(textAreaQuestionView)
                }

                val scoreInputView = ScoreInputView(this)
                // The entry must carry a questionScore; bind may return null, and only a non-null
                // view is added.
                val scoreView = scoreInputView.bind(questionProps, questionEntry.questionScore!!)
                if (scoreView != null) {
                    scoreView.bottomDivider.visibility = View.GONE
                    contentLayout.addView(scoreView)
                }
            } else if (questionEntry.type == EntryType.suite) {
                showContent(questionEntry.suite!!.formattedContent, entryProps)
            } else {
                showContent(questionEntry.formattedContent, entryProps)
            }

            // Refresh runs after every view has been added, over all QuestionView children of
            // contentLayout.
            for (index in 0 until contentLayout.childCount) {
                val child = contentLayout.getChildAt(index)
                if (child is QuestionView) {
                    child.refresh()
                }
            }
        }
    }

    /**
     * Maps player states to panel actions; any state other than playing, paused or ended leaves
     * the panel unchanged.
     */
    public fun updateAudioPanel(audioControlPanelView: AudioControlPanelView, event: PlaybackState) {
        if (event == PlaybackState.PLAYING) {
            audioControlPanelView.play()
        } else if (event == PlaybackState.PAUSED) {
            audioControlPanelView.pause()
        } else if (event == PlaybackState.ENDED) {
            audioControlPanelView.stop()
        }
    }

    /**
     * The displayed duration is fixed at bind time, preferring the suite's mediaDuration over the
     * player's.
     */
    fun bindAudioPlayer(b: AudioControlPanelView, player: AudioPlayer, suite: QuestionSuite) {
        val duration = suite.mediaDuration?.toDouble() ?: player.duration
        val mediaDuration = suite.mediaDuration
        audioDisposables.add(PlayerEvents.progress(player).subscribe {
            b.progress(it, duration)
            // Stop and rewind once playback runs past the suite's media duration
            if (mediaDuration != null && it > mediaDuration) {
                player.stop()
                player.seekTo(0.0)
                b.progress(0.0, duration)
            }
        })
        // Only the state subscription passes errors to handleError.
        audioDisposables.add(PlayerEvents.state(player).subscribe({
            updateAudioPanel(b, it)
        }, {
            handleError(it)
        }))
    }

    /**
     * Asks for the interpretation of the whole test paper, using the testPaper read in
     * onCreateLoad.
     */
    private fun getInterpretation(): Observable<Interpretation> {
        val r = InterpretationRequest()
        r.setup()
        r.testPaper = testPaper
        return request(r)
    }

    private fun fetchData() {
        // zip emits once both requests succeed; the combiner stores both results and its returned
        // value is not used by the subscriber.
        Observable.zip(fetchAnswerSheets(), getInterpretation(), BiFunction<List<AnswerSheet>, Interpretation, Any> { answerSheets, interpretation ->
            this.answerSheets = answerSheets
            this.interpretation = interpretation
            ""
        }).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Partitioning runs before rendering, and both run on the main thread because they
                // touch views; if either request fails, handleError runs and nothing is drawn.
                getCheckedAnswerSheets()
                renderQuestion()
            }, { error ->
                handleError(error)
            })
    }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code, not the request code, is compared with the companion value 110.
        if (resultCode == getRequestCode()) {
            // The returned "answerSheet" extra is matched by id and written over the old entry at
            // the same index, then both lists are rebuilt.
            val answerSheet = data?.getSerializableExtra("answerSheet") as AnswerSheet
            val revisedAnswerSheet = answerSheets.find { it.id == answerSheet.id }
            (answerSheets as MutableList<AnswerSheet>)[answerSheets.indexOf(revisedAnswerSheet)] = answerSheet
            getCheckedAnswerSheets()
        }
    }

    override fun onBackPressed() {
        // Sets HomeworkMainActivity's code as the result, with an empty intent, before leaving.
        this.setResult(HomeworkMainActivity.getRequestCode(), Intent())
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the player stops, so stopping sends no further panel
        // updates.
        audioDisposables.dispose()
        suiteAudioPlayer?.stop()
        suiteAudioPlayer = null
        super.onDestroy()
    }

    companion object {
        /**
         * 110 is used both to launch QuestionReviseActivity and to test the result code in
         * onActivityResult.
         */
        private var requestCode: Int = 110

        fun getRequestCode(): Int {
            return this.requestCode
        }
    }

    /**
     * Fetches every answer sheet of the homework; narrowing to this question happens in
     * getCheckedAnswerSheets.
     */
    fun fetchAnswerSheets(): Observable<ArrayList<AnswerSheet>> {
        val r = AnswerSheetListRequest()
        r.setup()
        r.homeworkId = homework.id
        return request(r)
    }

    private fun launchQuestionRevise(answerSheet: AnswerSheet, workathoner: Workathoner) {
        // These extra keys, with QuestionReviseActivity's "answerSheet" result extra, are the
        // contract with that screen.
        startActivityForResult<QuestionReviseActivity>(requestCode,
            "answerSheet" to answerSheet,
            "workathoner" to workathoner,
            "questionEntry" to questionEntry,
            "questionSuite" to questionSuite,
            "homework" to homework)
    }

    /**
     * Extras must be read before fetchData, which uses homework and testPaper; questionSuite may
     * be absent and stays null, while the entry's question is required.
     */
    override fun onCreateLoad(savedInstanceState: Bundle?) {
        super.onCreateLoad(savedInstanceState)
        setToolbarTitle("作业详情")
        workathoners = intent.getSerializableExtra("workathoners") as ArrayList<Workathoner>
        homework = intent.getSerializableExtra("homework") as Homework
        questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
        questionSuite = intent.getSerializableExtra("questionSuite") as QuestionSuite?
        testPaper = intent.getSerializableExtra("testPaper") as TestPaper
        question = questionEntry.question!!

        fetchData()
    }

    /**
     * Appends a ContentView below whatever contentLayout already holds.
     */
    fun showContent(formattedContent: List<FormattedContent>, entryProps: EntryProps) {
        val contentView = ContentView(this)
        contentView.render(formattedContent, entryProps)
        contentLayout.addView(contentView)
    }
}
