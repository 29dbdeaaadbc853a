/*
 * Lists cart entries, where each entry holds one or more questions with their explanations and may
 * hold a suite with an optional audio track. For each row, convert sets the category, refreshes
 * the select icon and renders the questions through renderQuestions, then renderSuite builds the
 * suite text and, if there is a media URL, an audio panel. Each audio panel gets a fresh player
 * stored on the holder. That player's Rx subscriptions are kept in playerSubscriptions so
 * releasePlayer can dispose them when the row is rebound or recycled. Selection is a single ID set
 * shared by all rows and written back to the user session on every toggle.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model2.Question as Question2
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.AnswerOptionsView
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.ViewStyle
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.Schoolbook
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus

class CartAddListAdapter(cartQuestions: List<CartState>, val userBaseActivity: AccountActivity,
                         val schoolbook: Schoolbook) : BaseQuickAdapter<CartState, AudioControlHolderOne>(R.layout.cart_add_list_item, cartQuestions) {
    /**
     * Shared by every row. Each bind merges the session's stored IDs into it, so IDs leave the set
     * only through an icon click.
     */
    val selectedQuestionIds = HashSet<Long>()
    /**
     * Links each player made by addAudioPanel to its time and event subscriptions, so
     * releasePlayer can dispose them and drop the entry.
     */
    private val playerSubscriptions = HashMap<AudioPlayer, CompositeDisposable>()

    /**
     * Building each question is posted to run after layout, so the container's measured width is
     * known. Posted tasks run in posting order, which keeps the questions in list order. Each
     * question appends its body, then a solution panel if one exists, then an options view or a
     * text area depending on the question type.
     */
    fun renderQuestions(contentLayout: LinearLayout, questions: List<Question2>, questionDetails: List<QuestionExplanation>) {
        contentLayout.removeAllViews()
        questions.forEachIndexed { index, question2 ->
            contentLayout.post {
                val contentWidth = contentLayout.measuredWidth

                val questionView = QuestionView(mContext, null)
                questionView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                val answerInputManager = AnswerInputManager(mContext).also {
                    it.expanded = true
                    it.ready = true
                    it.language = schoolbook.subjectCode
                    // The `!!` requires questionDetails to hold an explanation for every question
                    // ID, or this line throws. Correct inputs are marked true so the answers show
                    // as filled in.
                    it.setAnswerInputs(questionDetails.find { it.questionId == question2.id }!!.correctInputs.map { answer -> AnswerInput(answer, true)})
                }

                // The number label appears only when there are several questions: three questions
                // get "1", "2" and "3", while a single question gets null. The render width is the
                // measured width minus 20.
                val props = QuestionProps(
                        17f,
                        contentWidth - 20,
                        question2.toV3(),
                        if (questions.size > 1) (index + 1).toString() else null,
                        answerInputManager,
                        question2.id,
                        ContextCompat.getColor(mContext, R.color.testable_text_color),
                        false,
                        false)

                questionView.renderContent(props)
                contentLayout.addView(questionView)
                questionView.releaseChildren()

                // 添加解析区域
                question2.formattedSolution?.let {
                    addSolutionPanel(props, contentLayout)
                }

                if (question2.type == QuestionType.select || question2.type == QuestionType.boolean) {
                    val view = AnswerOptionsView(mContext)
                    view.setupOptions(props)
                    contentLayout.addView(view)
                }

                if (question2.type == QuestionType.textarea) {
                    val textAreaView = QuestionTextAreaView(mContext, props)
                    textAreaView.bindQuestion()
                    // This keeps a touch from giving the displayed answer text area editing focus.
                    textAreaView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(textAreaView)
                }
            }
        }
    }

    // 添加解析
    private fun addSolutionPanel(props: QuestionProps, contentLayout: LinearLayout) {
        // Renders the solution from a copy of the props, so the question's own props object is not
        // shared, and wraps it in its own container appended under the question.
        val container = LinearLayout(userBaseActivity)
        val questionView2 = QuestionView(userBaseActivity, null)
        questionView2.renderSolution(props.copy())
        container.addView(questionView2)
        contentLayout.addView(container)
    }

    /**
     * The suite layout is made visible first so it gets measured, and the render is posted so the
     * width is read after layout. This method only appends, so callers must clear the layout
     * first, as renderSuite does.
     */
    private fun addSuiteLayout(suiteLayout: LinearLayout, testPaper: QuestionSuite, question2: Question2) {
        suiteLayout.visibility = View.VISIBLE

        suiteLayout.post {
            val suiteWidth = suiteLayout.measuredWidth
            val suiteStyle = ViewStyle(17f, suiteWidth, question2.id, ContextCompat.getColor(mContext, R.color.testable_text_color))
            val suiteView = ContentLayout(mContext)
            suiteView.renderContent(testPaper.formattedContent, suiteStyle)
            suiteLayout.addView(suiteView)
        }
    }

    private fun addAudioPanel(audioPanel: AudioControlPanelView, testPaper: QuestionSuite, holder: AudioControlHolderOne) {
        val answerInputManager = AnswerInputManager(mContext)
        answerInputManager.language = schoolbook.subjectCode
        // Releasing the holder's previous player first keeps a rebound row from leaving an old
        // player running and subscribed.
        releasePlayer(holder)
        val audioPlayer = AudioPlayer()

        answerInputManager.player = audioPlayer
        holder.player = audioPlayer
        holder.audioControlPanelView = audioPanel

        audioPanel.visibility = View.VISIBLE

        updatePlaybackControls(audioPanel, audioPlayer.state)

        if (audioPlayer.state in arrayListOf(AudioPlayerState.PLAYING, AudioPlayerState.PAUSED)) {
            // The total shown is the suite's mediaDuration when set, otherwise the player's own
            // duration.
            audioPanel.updateProgress(audioPlayer.position, testPaper.mediaDuration?.toDouble() ?: audioPlayer.duration)
        } else {
            audioPanel.resetProgress()
        }

        bindPlayerProgress(audioPanel, audioPlayer, testPaper)
        audioPanel.bind(testPaper, answerInputManager)
    }

    /**
     * States other than playing, paused and ended leave the panel unchanged.
     */
    fun updatePlaybackControls(audioControlPanelView: AudioControlPanelView, event: AudioPlayerState) {
        when (event) {
            AudioPlayerState.PLAYING -> audioControlPanelView.showPlayingControls()
            AudioPlayerState.PAUSED -> audioControlPanelView.showPausedControls()
            AudioPlayerState.ENDED -> audioControlPanelView.resetPanel()
            else -> {}
        }
    }

    override fun convert(holder: AudioControlHolderOne, cartQuestion: CartState) {
        holder.itemView.run {
            // first() throws on an empty question list, so each CartState must hold at least one
            // question.
            val content = cartQuestion.questions.first()
            val categoryTextView = findViewById<TextView>(R.id.category)!!
            categoryTextView.text = content.category.name

            val contentLayout = findViewById<LinearLayout>(R.id.content)!!
            contentLayout.removeAllViews()

            val selectedIcon = findViewById<ImageView>(R.id.errorbag_selected_icon)!!
            // A null stored value counts as an empty list.
            selectedQuestionIds.addAll(userBaseActivity.userSession.selectedCartQuestionIds.get() ?: ArrayList<Long>())
            val questionIds = cartQuestion.questions.map { it.id }
            updateAddIcon(selectedQuestionIds, questionIds, selectedIcon)
            // An entry counts as selected only when all of its question IDs are in the set. For
            // IDs [5, 6] with the set at {5}, a click adds 6; the next click removes both.
            selectedIcon.setOnClickListener {
                if (selectedQuestionIds.containsAll(questionIds)) {
                    selectedQuestionIds.removeAll(questionIds)
                } else {
                    selectedQuestionIds.addAll(questionIds)
                }

                // The set is copied into a list. The stored preference is popped and then set to
                // that copy, so the session mirrors the in-memory set.
                val selectedQuestionIdsValue = selectedQuestionIds.map { it }
                userBaseActivity.userSession.selectedCartQuestionIds.pop()
                (userBaseActivity.userSession.selectedCartQuestionIds as app.storage.Preference<List<Long>>).set(selectedQuestionIdsValue)
                updateAddIcon(selectedQuestionIds, questionIds, selectedIcon)
                // Both events are posted after every toggle, whatever its direction.
                EventBus.getDefault().post(CartRefreshEvent())
                EventBus.getDefault().post(CartQuestionChangedEvent())
            }

            renderQuestions(contentLayout, cartQuestion.questions, cartQuestion.answers)
            // 绑定音频
            renderSuite(cartQuestion.testPaper, content, holder)
        }
    }

    /**
     * With a suite, the suite layout is shown, and the audio panel is shown only when there is a
     * media URL. Without a suite, both views are hidden. The suite layout is cleared first because
     * addSuiteLayout only appends.
     */
    fun renderSuite(testPaper: QuestionSuite?, question: Question2, holder: AudioControlHolderOne) {
        val itemView = holder.itemView
        val audioPanel = itemView.findViewById<AudioControlPanelView>(R.id.audio)!!
        val suiteLayout = itemView.findViewById<LinearLayout>(R.id.suite_layout)!!
        suiteLayout.removeAllViews()

        if (testPaper != null) {
            addSuiteLayout(suiteLayout, testPaper, question)
            if (testPaper.mediaUrl != null) {
                addAudioPanel(audioPanel, testPaper, holder)
            } else {
                audioPanel.visibility = View.GONE
            }
        } else {
            suiteLayout.removeAllViews()
            suiteLayout.visibility = View.GONE
            audioPanel.visibility = View.GONE
        }
    }

    override fun onViewRecycled(holder: AudioControlHolderOne) {
        super.onViewRecycled(holder)

        // Without this, a recycled row's player would keep playing and updating a panel now bound
        // to other data.
        releasePlayer(holder)
    }

    fun releasePlayer(holder: AudioControlHolderOne) {
        // The subscriptions are disposed and their map entry removed before the player is stopped.
        // The holder keeps its player reference, so a later call finds no map entry and stops the
        // same player again.
        holder.player?.let { playerSubscriptions.remove(it)?.dispose() }
        holder.player?.stop()
        holder.audioControlPanelView?.resetProgress()
    }

    fun bindPlayerProgress(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: QuestionSuite) {
        val mediaDuration = suite.mediaDuration
        // Captured once at bind time. For example, a mediaDuration of 30 gives 30.0, while a null
        // mediaDuration gives whatever the player reports now.
        val testPaperDuration = suite.mediaDuration?.toDouble() ?: player.duration

        val timeSubscription = AudioPlayerEvents.timeUpdates(player).subscribe {
            audioControlPanelView.updateProgress(it, testPaperDuration)

            // 如果播放位置超过了能听到的时间，则重置并暂停
            if (mediaDuration != null && it > mediaDuration) {
                // Past the allowed length, for example at position 30.2 with a mediaDuration of
                // 30, playback pauses, rewinds to 0 and shows 0 progress.
                player.pause()
                player.seekTo(0.0)
                audioControlPanelView.updateProgress(0.0, testPaperDuration)
            }
        }

        val eventSubscription = AudioPlayerEvents.events(player)
                .subscribe({
                    updatePlaybackControls(audioControlPanelView, it)
                }, { it -> (mContext as AccountActivity).showError(it) } )
        // Any earlier entry for the same player is replaced.
        playerSubscriptions[player] = CompositeDisposable(timeSubscription, eventSubscription)
    }

    /**
     * Shows the confirmed icon when every ID is present. An empty ID list would count as selected,
     * but convert never passes one because first() would already have thrown.
     */
    fun updateAddIcon(arrayList: Set<Long>, questionId: List<Long>, imageView: ImageView) {
        if (arrayList.containsAll(questionId)) {
            imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add_confirmed))
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add))
        }
    }
}
