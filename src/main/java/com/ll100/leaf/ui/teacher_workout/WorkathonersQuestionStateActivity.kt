/*
 * Shows a teacher one paper entry (a question, a suite or other formatted block) and two lists of
 * students, split by whether their answer sheet still holds a pending answer input for this
 * question. onSessionReady reads the homework, paper, interpretation and sheets from the bucket
 * and the suite and students from intent extras, resolves the question, builds the lists, then
 * renders the entry once layout has measured. Tapping a student opens QuestionReviseActivity for a
 * result; a returned sheet replaces the matching one and both lists are rebuilt. When the suite
 * carries audio, a player is bound to the audio panel.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.AnswerOptionsView
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.TestableQuestionLayout
import com.ll100.leaf.ui.common.testable.ViewStyle
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.model.AnswerSheetCollection
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model2.Catalog
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkRecord
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.MediaType2 as MediaType
import com.ll100.leaf.model.PaperBundle
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetailIndex
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.StudentHolder
import com.ll100.leaf.model.TestPaperEntry
import io.reactivex.functions.Consumer
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor

@Version(R.layout.activity_workathoners_question_state)
class WorkathonersQuestionStateActivity : AccountActivity() {

    lateinit var homework: Courseware
    lateinit var questionEntry: TestPaperEntry
    lateinit var testPaperInfo: PaperBundle
    lateinit var interpretation: QuestionDetailIndex
    /**
     * Taken from the intent extras and may be null; only this class can assign it.
     */
    var questionSuite: QuestionSuite? = null
        private set

    /**
     * These getters call findViewById on every access, and the !! throws if the layout lacks the
     * id.
     */
    val checkedRecycleView: RecyclerView
        get() = findViewById(R.id.workathoner_homework_state_checked)!!
    val uncheckedRecycleView: RecyclerView
        get() = findViewById(R.id.workathoner_homework_state_unchecked)!!
    val checkedLayout: LinearLayout
        get() = findViewById(R.id.workathoner_homework_checked_layout)!!
    val uncheckedLayout: LinearLayout
        get() = findViewById(R.id.workathoner_homework_unchecked_layout)!!
    val contentLayout: LinearLayout
        get() = findViewById<LinearLayout>(R.id.content_layout)!!
    val audioControlPanelView: AudioControlPanelView
        get() = findViewById<AudioControlPanelView>(R.id.audio)!!

    /**
     * Resolved from questionEntry.questionId; refreshAnswerSheetLists filters inputs by its id, so
     * it must be set first.
     */
    lateinit var question: Question

    private var workathoners: ArrayList<StudentHolder> = arrayListOf()
    /**
     * Every sheet for the homework, in bucket order; onActivityResult replaces entries in place,
     * keeping their positions.
     */
    private var answerSheets: List<HomeworkRecord> = arrayListOf()
    /**
     * The two groups are cleared and refilled on each refresh, so a sheet is never listed twice.
     */
    private val uncheckedAnswerSheets: ArrayList<HomeworkRecord> = arrayListOf()
    private val checkedAnswerSheets: ArrayList<HomeworkRecord> = arrayListOf()

    lateinit var questionRepo: Catalog<Question>
    lateinit var suiteRepo: MediaLoader



    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("作业详情")

        homework = bucket.get("homework")
        questionEntry = bucket.get("questionEntry")
        questionSuite = this.intent.getSerializableExtra("questionSuite") as QuestionSuite?
        testPaperInfo = bucket.get("testPaperInfo")
        interpretation = bucket.get("interpretation")
        // Unchecked cast of a serialized extra; the list is only read, to match students to sheets
        // by student id.
        workathoners = this.intent.getSerializableExtra("workathoners") as ArrayList<StudentHolder>
        answerSheets = bucket.get<AnswerSheetCollection>("answerSheetList").answerSheets
        questionRepo = testPaperInfo.buildQuestionRepo()
        suiteRepo = testPaperInfo.buildSuiteRepo()
        val questionBase = questionRepo.idIndex
        // A null questionId becomes -1L, and the lookup result is asserted non-null, so an entry
        // whose question is not in the paper throws here.
        question = questionBase.getLast(questionEntry.questionId ?: -1L)!!

        // Order matters: question must be assigned above before the lists are split by its id.
        refreshAnswerSheetLists()
        renderContent()
    }

    private fun renderContent() {
        // One manager is shared by every view built below through QuestionProps, with
        // interpretation as its sheet repository.
        val answerInputManager = AnswerInputManager(this)
        answerInputManager.expanded = false
        answerInputManager.ready = true
        answerInputManager.interactive = true
        interpretation.build()
        answerInputManager.sheetRepo = interpretation

        // Posted so it runs after layout, when measuredWidth is real; for example 1080 px wide at
        // density 3 gives 1080 - 60 = 1020 px of content width.
        contentLayout.post {
            val contentWidth = contentLayout.measuredWidth - dip(20)
            val viewStyle = ViewStyle(
                    17f,
                    contentWidth,
                    -1L,
                    ContextCompat.getColor(this, R.color.testable_text_color)
            )
            // Question entries get the full question UI; other entries only render formatted
            // content nodes.
            if (questionEntry.isQuestion) {
                val questionView = QuestionView(this, null)
                val questionProps = QuestionProps(
                        17f,
                        contentWidth,
                        question,
                        questionEntry.questionNo,
                        answerInputManager,
                        questionEntry.id,
                        ContextCompat.getColor(this, R.color.testable_text_color),
                        true,
                        true
                )
                // The suite header is added only when a suite exists and is not hidden; its title
                // is set to wrap content and align left, and its divider is shown.
                if (questionSuite != null && !questionSuite!!.hide) {
                    val questionSuiteView = QuestionSuiteView(this, questionProps)
                    questionSuiteView.bindSuite(questionSuite!!)
                    val params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.LEFT
                    questionSuiteView.titleLayout.layoutParams = params
                    questionSuiteView.dividerView.visibility = View.VISIBLE
                    contentLayout.addView(questionSuiteView)
                }
                // The panel is shown only for a suite with a media URL of audio type; otherwise
                // its visibility is left as the layout sets it.
                if (questionSuite?.mediaUrl != null) {
                    if (questionSuite?.mediaType == MediaType.audio) {
                        audioControlPanelView.visibility = View.VISIBLE
                        val audioPlayer = AudioPlayer()
                        // A fresh player is stopped before its state is read; progress is restored
                        // only if the state is still PLAYING or PAUSED, otherwise it is reset.
                        audioPlayer.stop()
                        updateAudioState(audioControlPanelView, audioPlayer.state)

                        if (arrayListOf(AudioPlayerState.PLAYING, AudioPlayerState.PAUSED).contains(audioPlayer.state)) {
                            // The suite's own mediaDuration takes precedence over the player's
                            // duration when present.
                            audioControlPanelView.updateProgress(
                                    audioPlayer.position,
                                    questionSuite!!.mediaDuration?.let { it.toDouble() } ?: audioPlayer.duration
                            )
                        } else {
                            audioControlPanelView.resetProgress()
                        }

                        bindAudioPlayer(audioControlPanelView, audioPlayer, questionSuite!!)
                        audioControlPanelView.bind(questionSuite!!, answerInputManager)
                    }
                }

                // Added after the suite header, so the header sits above the question.
                questionView.renderContent(questionProps)
                contentLayout.addView(questionView)

                // Select and boolean questions get an options view; textarea questions get a text
                // area that cannot take focus from touch.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val answerOptionsView = AnswerOptionsView(this)
                    answerOptionsView.setupOptions(questionProps)
                    contentLayout.addView(answerOptionsView)
                }

                if (question.type == QuestionType.textarea) {
                    val questionTextAreaView = QuestionTextAreaView(this, questionProps)
                    questionTextAreaView.bindQuestion()
                    questionTextAreaView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(questionTextAreaView)
                }

                val questionLayout = TestableQuestionLayout(this)

                // questionScore is asserted non-null, so a question entry without a score throws;
                // a null scoreView adds nothing.
                val scoreView = questionLayout.bindWithoutPaper(
                        questionProps,
                        questionEntry.questionScore!!
                )

                if (scoreView != null) contentLayout.addView(scoreView)

            } else {
                // A suite block is looked up by suiteId (-1L when null); if no suite is found, an
                // empty node list is rendered.
                if (questionEntry.type == BlockType.suite) {
                    val suite = suiteRepo.idIndex.getLast(questionEntry.suiteId ?: -1L)
                    val nodes = suite?.formattedContent ?: arrayListOf()
                    addFormattedContent(nodes, viewStyle)
                } else {
                    val nodes = questionEntry.formattedContent
                    addFormattedContent(nodes, viewStyle)
                }
            }

            // Runs inside the same posted block, after every view has been added, and touches only
            // direct QuestionView children.
            for (i in 0 until contentLayout.childCount) {
                val view = contentLayout.getChildAt(i)
                if (view is QuestionView) {
                    view.releaseChildren()
                }
            }
        }
    }

    private fun refreshAnswerSheetLists() {
        uncheckedAnswerSheets.clear()
        checkedAnswerSheets.clear()
        // A sheet still holding a pending answer to this question counts as unchecked
        for (homeworkRecord in answerSheets) {
            // A sheet with no input for this question has no pending one, so it lands in the
            // checked group; one pending input among several makes it unchecked.
            val answerInputs = homeworkRecord.answerInputs.filter { it.questionId == question.id }
            val unCheckedAnswerInput = answerInputs.firstOrNull { it.state == AnswerState.pending }
            if (unCheckedAnswerInput != null)
                uncheckedAnswerSheets.add(homeworkRecord)
            else
                checkedAnswerSheets.add(homeworkRecord)
        }
        // Students are matched to sheets by student id; a student with no sheet appears in neither
        // list.
        val checkedWorkathonerIds = checkedAnswerSheets.map { it.studentId }
        val uncheckedWorkathonerIds = uncheckedAnswerSheets.map { it.studentId }
        val checkedWorkathoners = workathoners.filter { checkedWorkathonerIds.contains(it.student.id) }
        val uncheckedWorkathoners = workathoners.filter { uncheckedWorkathonerIds.contains(it.student.id) }
        // When both groups have students, both lists are shown; when both are empty, neither
        // visibility is changed.
        if (checkedWorkathoners.isNotEmpty()){
            checkedLayout.visibility = View.VISIBLE
            uncheckedLayout.visibility = View.GONE
        }
        if (uncheckedWorkathoners.isNotEmpty()){
            uncheckedLayout.visibility = View.VISIBLE
            if (checkedWorkathoners.isEmpty()) checkedLayout.visibility = View.GONE
        }

        // Each refresh installs new adapters holding the student list and the sheet group for that
        // side; a row click opens the revise screen.
        checkedRecycleView.adapter = QuestionStateAdapter(checkedWorkathoners, checkedAnswerSheets, this, questionEntry) { answerSheet, workathoner ->
            startReviseActivity(answerSheet, workathoner)
        }
        checkedRecycleView.layoutManager = LinearLayoutManager(this)
        uncheckedRecycleView.adapter = QuestionStateAdapter(uncheckedWorkathoners, uncheckedAnswerSheets, this, questionEntry) { answerSheet, workathoner ->
            startReviseActivity(answerSheet, workathoner)
        }
        uncheckedRecycleView.layoutManager = LinearLayoutManager(this)
    }

    private fun startReviseActivity(sheet: HomeworkRecord, workathoner: StudentHolder) {
        // Every value is passed as an intent extra, so each must be a type intentFor can put into
        // an Intent.
        val params = listOf(
                "answerSheet" to sheet,
                "workathoner" to workathoner,
                "interpretation" to interpretation,
                "questionEntry" to questionEntry,
                "questionSuite" to questionSuite,
                "testPaperInfo" to testPaperInfo,
                "homework" to homework
        ).toMutableList()

        // Uses reviseRequestCode (110) so onActivityResult can pick up the revised sheet.
        this@WorkathonersQuestionStateActivity.startActivityForResult(
                intentFor<QuestionReviseActivity>(*params.toTypedArray()),
                reviseRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The update runs only when the revise screen returns result code 110; requestCode is not
        // checked here.
        if (resultCode == reviseRequestCode) {
            val answerSheet = data?.getSerializableExtra("answerSheet") as HomeworkRecord
            // The returned sheet is matched by id and written at the old index, keeping list order
            // before the lists are rebuilt.
            val oldAnswerSheet = answerSheets.find{it.id == answerSheet.id}
            val oldSheetIndex = answerSheets.indexOf(oldAnswerSheet)
            (answerSheets as MutableList<HomeworkRecord>).set(oldSheetIndex, answerSheet)
            refreshAnswerSheetLists()
        }
    }

    /**
     * PLAYING and PAUSED switch the panel's controls, ENDED resets it, and any other state leaves
     * the panel unchanged.
     */
    fun updateAudioState(audioControlPanelView: AudioControlPanelView, event: AudioPlayerState) {
        if (event == AudioPlayerState.PLAYING) {
            audioControlPanelView.showPlayingControls()
        } else if (event == AudioPlayerState.PAUSED) {
            audioControlPanelView.showPausedControls()
        } else if (event == AudioPlayerState.ENDED) {
            audioControlPanelView.resetPanel()
        }
    }

    override fun onDestroy() {
        // The panel is visible only if the audio branch of renderContent ran, so reset is skipped
        // for entries without audio.
        if (audioControlPanelView.visibility == View.VISIBLE) {
            audioControlPanelView.reset()
        }
        super.onDestroy()
    }

    override fun onPause() {
        if (audioControlPanelView.visibility == View.VISIBLE) {
            // Pauses the player held by the panel whenever the activity leaves the foreground.
            audioControlPanelView.audioPlayer.pause()
        }
        super.onPause()
    }

    fun bindAudioPlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: QuestionSuite) {
        // The duration is fixed once at bind time: the suite's value if set, else the player's
        // duration then.
        val mediaDuration = suite.mediaDuration
        val duration = (suite.mediaDuration)?.let { it.toDouble() } ?: player.duration
        // Once playback passes the suite's media duration, stop and rewind to the start
        AudioPlayerEvents.timeUpdates(player).subscribe(Consumer<Double> { position ->
            audioControlPanelView.updateProgress(position, duration)
            if (mediaDuration != null) {
                // Example: with mediaDuration 30 and a tick at 30.5, playback pauses, rewinds to 0
                // and the bar shows 0 of 30.
                if (position > mediaDuration.toDouble()) {
                    player.pause()
                    player.seekTo(0.0)
                    audioControlPanelView.updateProgress(0.0, duration)
                }
            }
        })
        // State events drive updateAudioState; stream errors are passed to showError.
        AudioPlayerEvents.events(player).subscribe(
                Consumer { updateAudioState(audioControlPanelView, it) },
                Consumer { showError(it) }
        )
    }

    companion object {
        val reviseRequestCode = 110
    }

    /**
     * Each call appends a new ContentLayout; the local name shadows the property, so
     * this.contentLayout is needed to reach the activity's container.
     */
    fun addFormattedContent(formattedContent: List<ContentNode>, props: ViewStyle) {
        val contentLayout = ContentLayout(this)
        contentLayout.renderContent(formattedContent, props)
        this.contentLayout.addView(contentLayout)
    }
}
