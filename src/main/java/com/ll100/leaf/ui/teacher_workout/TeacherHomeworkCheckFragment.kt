/*
 * Shows a teacher one checked entry of a student's answer sheet: a header with the answerer's name
 * and the total score, the rendered content of the entry and, for questions answered by audio, a
 * play button for the recorded answer. Factory.newInstance writes the inputs into the arguments
 * Bundle, and onInitialize reads them back, builds question and suite repos from testPaperInfo,
 * calls renderContent and then sets up the audio controls. Playback works as a small state
 * machine: player state events replace clickAction, and loadAction creates a fresh AudioPlayer
 * through prepareAudio. Every Rx subscription goes into one CompositeDisposable, which
 * prepareAudio clears and onDestroy disposes.
 */
package com.ll100.leaf.ui.teacher_workout

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.metadata.Version
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.BlockType
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.model.HomeworkRecord as AnswerSheet
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.QuestionDetailIndex as Interpretation
import com.ll100.leaf.model.MediaLoader
import com.ll100.leaf.model.QuestionIdCollector
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.PaperBundle as TestPaperInfo
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionSuiteView
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.TestableQuestionLayout
import com.ll100.leaf.ui.common.testable.AnswerOptionsView
import com.ll100.leaf.ui.common.testable.ViewStyle
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.utils.DateFormatUtils
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import viewbinding.bindView
import org.jetbrains.anko.dip

@Version(R.layout.fragment_teacher_homework_check)
class TeacherHomeworkCheckFragment : BaseFragment() {

    /**
     * These lateinit fields are assigned only in onInitialize, so reading any of them before it
     * runs throws.
     */
    lateinit var entry: TestPaperEntry
    lateinit var answerSheet: AnswerSheet
    /**
     * Assigned only in onInitialize and may be null; renderContent adds a suite view only when it
     * is non-null and not hidden.
     */
    var suite: QuestionSuite? = null
        private set

    lateinit var testPaperInfo: TestPaperInfo
    lateinit var interpretation: Interpretation

    /**
     * Built from testPaperInfo in onInitialize; renderContent and onInitialize look up questions
     * and suites by id through idIndex.getLast.
     */
    lateinit var questionRepo: QuestionIdCollector
    lateinit var suiteRepo: MediaLoader

    /**
     * Created only when playback is first requested and replaced on each prepareAudio call, which
     * is why onDestroy checks isInitialized before releasing it.
     */
    lateinit var audioPlayer: AudioPlayer

    val nameTextView: TextView by bindView(R.id.check_name_text)
    val scoreTextView: TextView by bindView(R.id.check_score_text)

    val audioPlayerLayout: RelativeLayout by bindView(R.id.homework_check_player_layout)
    val progressBar: CircularProgressBar by bindView(R.id.homework_check_progress_bar)
    val audioButton: ImageButton by bindView(R.id.homework_check_image_button)
    val withoutAudioText: TextView by bindView(R.id.homework_without_audio_text)

    val checkAudioLayout: LinearLayout by bindView(R.id.homework_check_audio_layout)
    val contentLayout: LinearLayout by bindView(R.id.homework_content_layout)

    /**
     * What the audio button does right now: a no-op until showAudioControls runs, then loadAction,
     * then pause, play or reload as the player state events arrive.
     */
    private var clickAction: () -> Unit = {}
    private var loadAction: () -> Unit = {}

    private val subscriptions = CompositeDisposable()

    /**
     * Progress is position divided by duration, e.g. games 15.0 of a 60.0 duration gives 0.25,
     * which updateProgress draws as 25. Errors on the time stream are dropped.
     */
    private fun bindPlaybackEvents(events: Observable<AudioPlayerState>, timeUpdates: Observable<Double>) {
        subscriptions.add(timeUpdates.subscribe(Consumer { games ->
            updateProgress(games / audioPlayer.duration)
        }, Consumer<Throwable> { }))

        subscriptions.add(events.subscribe(Consumer { state ->
            when (state) {
                AudioPlayerState.PLAYING -> {
                    showAudioPlaying()
                    clickAction = { audioPlayer.pause() }
                }
                AudioPlayerState.PAUSED -> {
                    showAudioPaused()
                    clickAction = { audioPlayer.play() }
                }
                // After the end the next click goes through loadAction, so replay builds a new
                // player instead of rewinding this one.
                AudioPlayerState.ENDED -> {
                    resetAudioUi()
                    clickAction = { loadAction() }
                }
                else -> {}
            }
        }, Consumer<Throwable> { err ->
            resetAudioUi()
            // A failed event stream leaves the button in its start state, so the next click tries
            // a fresh load.
            clickAction = { loadAction() }
        }))
    }

    /**
     * Builds a new player for url, wires its events to the UI and starts playback once preparation
     * succeeds.
     */
    private fun prepareAudio(url: String) {
        audioPlayer = AudioPlayer()
        // Disposes the previous player's subscriptions, so its events no longer reach the UI
        // before the new ones are bound.
        subscriptions.clear()
        // publish makes both streams connectable: bindPlaybackEvents subscribes first, and nothing
        // flows until connect runs after a successful prepare.
        val events = AudioPlayerEvents.eventsOf(audioPlayer, AudioPlayerState.PLAYING, AudioPlayerState.PAUSED, AudioPlayerState.ENDED).publish()
        val timeUpdate = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

        bindPlaybackEvents(events, timeUpdate)
        // The pause icon shows at once while the player is still loading.
        showAudioPlaying()

        val uri = Uri.parse(url)
        // On success, connecting before play means the PLAYING event reaches the UI. On failure
        // the button is reset and the error is shown by the account activity.
        val prepare = audioPlayer.prepare(requireAccountActivity(), uri).subscribe(Consumer{
            subscriptions.add(events.connect())
            subscriptions.add(timeUpdate.connect())
            audioPlayer.play()
        }, Consumer<Throwable> {
            resetAudioUi()
            val containerActivity = requireAccountActivity()
            containerActivity.showError(it)
        })
        // Tracking the prepare call lets onDestroy or the next load cancel a pending preparation.
        prepare.addToComposite(subscriptions)
    }

    /**
     * With a null url only the "without audio" text appears and the button is never wired;
     * otherwise the first click loads and plays url.
     */
    private fun showAudioControls(url: String?) {
        checkAudioLayout.visibility = View.VISIBLE

        if (url == null) {
            withoutAudioText.visibility = View.VISIBLE
        } else {
            audioPlayerLayout.visibility = View.VISIBLE
            audioButton.setOnClickListener { clickAction() }

            // Delivers url on the main thread before calling prepareAudio, since prepareAudio
            // touches views.
            loadAction = { Observable.just(url).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { prepareAudio(it) }) }
            clickAction = { loadAction() }
        }
    }

    /**
     * Renders formatted nodes into a new ContentLayout appended after the existing children.
     */
    fun addFormattedContent(formattedContent: List<ContentNode>, props: ViewStyle) {
        val layout = ContentLayout(requireAccountActivity())
        layout.renderContent(formattedContent, props)
        contentLayout.addView(layout)
    }

    /**
     * Shared by end of playback, stream errors and failed preparation: zero progress and the start
     * icon.
     */
    fun resetAudioUi() {
        progressBar.setProgress(0f)
        audioButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showAudioPaused() {
        audioButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showAudioPlaying() {
        audioButton.setImageResource(R.drawable.audio_pause_simple)
    }

    /**
     * Scales a 0 to 1 fraction to a percentage and truncates it, e.g. 0.257 becomes 25.0; a null
     * progress throws.
     */
    fun updateProgress(progress: Double?) {
        progressBar.setProgress((progress!! * 100).toInt().toFloat())
    }

    /**
     * Views are cleared and subscriptions disposed before the player is released, so no callback
     * touches the views during teardown.
     */
    override fun onDestroy() {
        contentLayout.removeAllViews()
        subscriptions.dispose()
        if (::audioPlayer.isInitialized) {
            audioPlayer.release()
        }
        super.onDestroy()
    }

    /**
     * Builds the content views for entry; interpretation must be built before it becomes the
     * answer manager's sheetRepo.
     */
    fun renderContent() {
        val answerInputManager = AnswerInputManager(requireAccountActivity()).apply {
            expanded = false
            ready = true
            interactive = true
            setAnswerInputs(answerSheet.answerInputs)
        }

        interpretation.build()
        answerInputManager.sheetRepo = interpretation

        // Posting waits for a layout pass so measuredWidth is known; e.g. 360px measured at
        // density 2 leaves a width of 320.
        contentLayout.post {
            val width = contentLayout.measuredWidth - requireAccountActivity().dip(20)
            val textColor = ContextCompat.getColor(requireAccountActivity(), R.color.testable_text_color)
            val viewStyle = ViewStyle(17f, width, -1L, textColor)

            // A question entry needs questionNo, questionId and questionScore set; each is forced
            // with !!, so a missing one throws.
            if (entry.isQuestion) {
                val activity = requireAccountActivity()

                // 渲染题号, 题目及题支内容
                val questionView = QuestionView(activity, null)
                val questionNo: String = entry.questionNo!!
                val question = questionRepo.idIndex.getLast(entry.questionId!!)!!
                val props = QuestionProps(17f, width, question,
                        questionNo, answerInputManager, entry.id, textColor, true, true)

                questionView.renderContent(props)
                contentLayout.addView(questionView)

                // Select and boolean questions get the options view; textarea questions get a text
                // area that touch cannot focus, so the answer stays read-only.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    AnswerOptionsView(activity).also {
                        it.setupOptions(props)
                        contentLayout.addView(it)
                    }
                }

                if (question.type == QuestionType.textarea) {
                    QuestionTextAreaView(activity, props).also {
                        it.bindQuestion()
                        it.textArea.setFocusableInTouchMode(false)
                        contentLayout.addView(it)
                    }
                }

                // 渲染得分
                val testableLayout = TestableQuestionLayout(requireAccountActivity())
                // bindWithoutPaper may return null, in which case no score view is added.
                testableLayout.bindWithoutPaper(props, entry.questionScore!!)?.also {
                    contentLayout.addView(it)
                }

                // 渲染元组
                suite?.also {
                    if (!it.hide) {
                        QuestionSuiteView(requireAccountActivity(), props).also {
                            it.bindSuite(suite!!)
                            val params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT)
                            // Together with WRAP_CONTENT this positions the suite title; the
                            // divider is hidden.
                            params.gravity = 0x05
                            it.titleLayout.layoutParams = params
                            it.dividerView.visibility = View.GONE
                            contentLayout.addView(it)
                        }
                    }
                }
            } else {
                // A suite block renders its suite's formatted content, looked up by suiteId with
                // -1L as the id when suiteId is null; other blocks render their own content.
                if (entry.type === BlockType.suite) {
                    val questionSuite = suiteRepo.idIndex.getLast(entry.suiteId ?: -1L)!!
                    addFormattedContent(questionSuite.formattedContent, viewStyle)
                } else {
                    addFormattedContent(entry.formattedContent, viewStyle)
                }
            }

            // Once all views are added, each QuestionView child is told to release its children.
            for (i in 0 until contentLayout.childCount) {
                (contentLayout.getChildAt(i) as? QuestionView)?.releaseChildren()
            }
        }
    }

    /**
     * Order matters: arguments are read and repos built before renderContent, and the audio
     * controls come last.
     */
    override fun onInitialize() {
        val args = arguments!!

        entry = args.getSerializable("questionEntry") as TestPaperEntry
        answerSheet = args.getSerializable("answerSheet") as AnswerSheet
        suite = args.getSerializable("suite") as QuestionSuite?
        val workathonerName = args.getSerializable("workathonerName") as String?
        testPaperInfo = args.getSerializable("testPaperInfo") as TestPaperInfo
        interpretation = args.getSerializable("interpretation") as Interpretation

        nameTextView.text = "答卷人: $workathonerName"
        scoreTextView.text = "总分值 ${DateFormatUtils.formatScore(entry.questionScore!!)}"

        questionRepo = testPaperInfo.buildQuestionRepo()
        suiteRepo = testPaperInfo.buildSuiteRepo()

        // Looks up by questionId with -1L when it is null; a null result means no audio controls.
        val question = questionRepo.idIndex.getLast(entry.questionId ?: -1L)

        renderContent()

        // Takes the audio url of the first answer input for this question, or null when none
        // matches.
        val answerAudio = answerSheet.answerInputs.firstOrNull { it.questionId == question?.id }?.answerAudioUrl
        // Entries that do not resolve to a question get no audio controls.
        if (question?.answerIsAudio() == true) {
            showAudioControls(answerAudio)
        } else {
            checkAudioLayout.visibility = View.GONE
        }
    }

    companion object Factory {
        /**
         * Writes each input under the keys onInitialize reads back.
         */
        fun newInstance(questionEntry: TestPaperEntry, answerSheet: AnswerSheet, workathonerName: String?, suite: QuestionSuite?, testPaperInfo: TestPaperInfo, interpretation: Interpretation): TeacherHomeworkCheckFragment {
            val fragment = TeacherHomeworkCheckFragment()
            // Every argument goes through a Bundle as Serializable; onInitialize reads the
            // same keys back and casts each one.
            fragment.arguments = Bundle().apply {
                putSerializable("questionEntry", questionEntry)
                putSerializable("answerSheet", answerSheet)
                putSerializable("suite", suite)
                putSerializable("workathonerName", workathonerName)
                putSerializable("testPaperInfo", testPaperInfo)
                putSerializable("interpretation", interpretation)
            }
            return fragment
        }
    }
}
