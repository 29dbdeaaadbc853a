/*
 * Shows the teacher's cart of chosen questions as a draggable list. For each row, convert renders
 * the question with its correct answers, an optional solution, and an options or text-area view.
 * It also renders the shared suite passage, plus an audio panel when the suite has a media URL.
 * Each player's subscriptions are kept in playerSubscriptions, and releaseAudio must run before a
 * holder gets a new player and when it is recycled. A single expandedPosition decides which row
 * shows in full while taller rows stay clipped. Removing a question updates the session's selected
 * ids, the list and the count label, then posts CartRefreshEvent.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.model2.Exercise
import com.ll100.leaf.model2.Question
import com.ll100.leaf.model2.QuestionInterpretation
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
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.QuestionExplanation
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.model.Schoolbook
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor

class CartQuestionBoxAdapter(
    val questionBoxes: MutableList<QuestionInterpretation>,
    val context: CartQuestionListActivity,
    val schoolbook: Schoolbook?,
    private val suiteBoxes: List<Exercise>
) : BaseItemDraggableAdapter<QuestionInterpretation, AudioControlHolderTwo>(R.layout.cart_question_box_item, questionBoxes) {

    /**
     * -1 means no row is expanded; convert compares it with each row's position, so at most one
     * row counts as expanded.
     */
    private var expandedPosition = -1
    /**
     * Lets releaseAudio find and dispose the time and state subscriptions of a holder's player;
     * bindAudioPower adds an entry and releaseAudio removes it.
     */
    private val playerSubscriptions = HashMap<AudioPlayer, CompositeDisposable>()

    private fun renderSuiteView(suiteView: LinearLayout, suite: QuestionSuite, question: Question) {
        // Cleared at once so a recycled row does not keep showing the previous suite while the
        // posted render is pending.
        suiteView.removeAllViews()
        // Posted so measuredWidth is read after the view has been laid out; the width feeds
        // ViewStyle for content wrapping.
        suiteView.post {
            val width = suiteView.measuredWidth
            val styler = ViewStyle(17f, width, question.id, ContextCompat.getColor(context, R.color.testable_text_color))
            val layout = ContentLayout(mContext)
            layout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layout.renderContent(suite.formattedContent, styler)
            suiteView.addView(layout)
        }
    }

    fun bindAudioPower(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: QuestionSuite) {
        val mediaDuration = suite.mediaDuration
        // The suite's own mediaDuration takes priority over the player's length as the total for
        // the progress bar.
        val duration = suite.mediaDuration?.toDouble() ?: player.duration
        val timeSubscription = AudioPlayerEvents.timeUpdates(player)
            .subscribe(Consumer<Double> { progressTime ->
                audioControlPanelView.updateProgress(progressTime, duration)
                // Clips playback to the suite's duration: with mediaDuration 30 and a time update
                // of 30.2, the player pauses, seeks to 0 and the bar resets to 0.
                if (mediaDuration != null && progressTime > mediaDuration) {
                    player.pause()
                    player.seekTo(0.0)
                    audioControlPanelView.updateProgress(0.0, duration)
                }
            })
        val audioPlayerEvent = Consumer<AudioPlayerState> { event ->
            updateAudioState(audioControlPanelView, event)
        }
        val audioErrorEvent = Consumer<Throwable> { error ->
            context.showError(error)
        }
        val eventSubscription = AudioPlayerEvents.events(player).subscribe(audioPlayerEvent, audioErrorEvent)
        // bindAudioPanel always passes a newly created player, so this adds a new entry rather
        // than overwriting one.
        playerSubscriptions[player] = CompositeDisposable(timeSubscription, eventSubscription)
    }

    private fun bindAudioPanel(audioView: AudioControlPanelView, suite: QuestionSuite, holder: AudioControlHolderTwo) {
        val manager = AnswerInputManager(mContext)
        // Without this, a recycled holder's previous player would keep playing and its
        // subscriptions would keep driving this panel.
        releaseAudio(holder)
        val player = AudioPlayer()
        manager.player = player
        holder.player = player
        holder.audioControlPanelView = audioView
        audioView.visibility = View.VISIBLE

        // The !! throws if schoolbook is null, so a suite with media cannot be shown without a
        // schoolbook.
        manager.language = schoolbook?.subjectCode!!

        updateAudioState(audioView, player.state)

        // Progress is restored only for a playing or paused player; in any other state the bar
        // starts from zero.
        if (arrayListOf(AudioPlayerState.PLAYING, AudioPlayerState.PAUSED).contains(player.state)) {
            audioView.updateProgress(player.position, suite.mediaDuration?.toDouble() ?: player.duration)
        } else {
            audioView.resetProgress()
        }

        bindAudioPower(audioView, player, suite)

        audioView.bind(suite, manager)
    }

    fun renderQuestionContent(contentLayout: LinearLayout, question: Question, questionDetails: List<QuestionExplanation>) {
        contentLayout.removeAllViews()
        // Deferred until layout so the width passed to QuestionProps is the row's measured width.
        contentLayout.post {
            val width = contentLayout.measuredWidth

            val contentView = QuestionView(mContext, null)
            contentView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            val manager = AnswerInputManager(mContext)
            manager.expanded = true
            manager.ready = true
            // Like the audio panel, this needs a non-null schoolbook for every row, or !! throws.
            manager.language = schoolbook?.subjectCode!!

            // Throws if the interpretation has no detail for this question id; each cart question
            // is expected to have one.
            val questionDetail = questionDetails.find { it.questionId == question.id }!!
            // The correct inputs are preloaded into the manager, each wrapped as an AnswerInput
            // flagged true, so the question renders with its answer key filled in.
            val answerInputs = questionDetail.correctInputs.map {
                AnswerInput(it, true)
            }
            manager.setAnswerInputs(answerInputs)

            val props = QuestionProps(
                17f,
                width,
                question.toV3(),
                null,
                manager,
                question.id,
                ContextCompat.getColor(mContext, R.color.testable_text_color),
                false,
                false,
            )
            contentView.renderContent(props)
            contentLayout.addView(contentView)

            contentView.releaseChildren()
            if (question.formattedSolution != null) {
                addSolutionRow(props, contentLayout)
            }

            // Select and boolean questions share the options view; other types get no options row.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val optionsView = AnswerOptionsView(mContext)
                optionsView.setupOptions(props)
                contentLayout.addView(optionsView)
            }

            if (question.type == QuestionType.textarea) {
                val questionTextAreaView = QuestionTextAreaView(mContext, props)
                questionTextAreaView.bindQuestion()
                // Touch focus is disabled so the text area shows the answer without taking
                // keyboard input.
                questionTextAreaView.textArea.isFocusableInTouchMode = false
                contentLayout.addView(questionTextAreaView)
            }
        }
    }

    override fun convert(holder: AudioControlHolderTwo, questionBox: QuestionInterpretation) {
        val question = questionBox.question

        val suiteBox = suiteBoxes.find { it.suite.id == question.suiteId }
        val suite = suiteBox?.suite

        val view = holder.itemView
        val indexTextView = view.findViewById<TextView>(R.id.cart_question_box_index)!!
        // This position drives the label, the expansion check and the remove action; the label is
        // 1-based, so index 0 reads 第1题.
        val index = getViewHolderPosition(holder)
        indexTextView.text = "第${index + 1}题"

        val contentLayout = view.findViewById<LinearLayout>(R.id.content_layout)!!

        renderQuestionContent(contentLayout, question, questionBox.interpretation.questionDetails)

        val moreEvent = view.findViewById<ImageView>(R.id.more_event)!!
        moreEvent.setOnClickListener {
            showMoreMenu(it, questionBox, index)
        }

        bindSuite(suite, question, holder)

        // Captured at bind time; the click handler toggles from this value, and notifyItemChanged
        // rebinds the row so convert recomputes it.
        val isExpanded = index == expandedPosition

        val expandLayout = holder.itemView.findViewById<View>(R.id.expand_layout) as LinearLayout
        val expandTextView = holder.itemView.findViewById<View>(R.id.expand_text) as TextView
        val expandImageView = holder.itemView.findViewById<View>(R.id.expand_image) as ImageView
        val containerLayout = holder.itemView.findViewById<View>(R.id.container) as LinearLayout

        expandLayout.setOnClickListener {
            setExpandedPosition(if (isExpanded) -1 else index)
            notifyItemChanged(index)
        }

        // Posting and then waiting for a global layout means the container's height reflects the
        // content already added before the row is clipped or expanded.
        holder.itemView.post(object : Runnable {
            override fun run() {
                containerLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Rows under 250dp get no toggle. A 400dp row that is collapsed has its
                        // height fixed at 250dp with a down arrow; when expanded it gets an up
                        // arrow and wraps its content.
                        val minHeight = DimensionUtils.dpToPx(context, 250f)
                        if (containerLayout.height < minHeight) {
                            expandLayout.visibility = View.GONE
                        } else {
                            expandLayout.visibility = View.VISIBLE

                            if (isExpanded) {
                                expandTextView.text = "收起题目"
                                expandImageView.setImageResource(R.drawable.arrow_up)

                                // New WRAP_CONTENT params undo a height that an earlier collapsed
                                // bind fixed at minHeight on this recycled view.
                                containerLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            } else {
                                expandTextView.text = "展开题目"
                                expandImageView.setImageResource(R.drawable.arrow_down)

                                containerLayout.layoutParams.height = minHeight
                            }
                        }
                        // Removed after its first call so the listener runs once per bind, and its
                        // own height change does not trigger it again.
                        containerLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        })
    }

    override fun onViewRecycled(holder: AudioControlHolderTwo) {
        super.onViewRecycled(holder)
        // Stops playback and disposes the subscriptions of rows that leave the screen.
        releaseAudio(holder)
    }

    private fun addSolutionRow(props: QuestionProps, contentLayout: LinearLayout) {
        val solutionRow = LinearLayout(context)
        val solutionView = QuestionView(context, null)
        solutionView.renderSolution(props)
        solutionRow.addView(solutionView)
        contentLayout.addView(solutionRow)
    }

    fun removeQuestionBox(questionBox: QuestionInterpretation, position: Int) {
        val question = questionBox.question
        // Reads the session's stored id list, drops this question's id, and writes the list back
        // after pop.
        val questionIds = this.context.userSession.selectedCartQuestionIds.get()!!
        questionIds.remove(question.id)

        this.context.userSession.selectedCartQuestionIds.pop()
        this.context.userSession.selectedCartQuestionIds.set(questionIds)

        // Matches by question id, so every entry for that question is removed. The full data-set
        // change then rebinds all rows so their index labels and captured positions are
        // renumbered.
        questionBoxes.removeAll { it.question.id == questionBox.question.id }
        notifyItemRemoved(position)
        notifyDataSetChanged()
        // Updates the activity's total label, e.g. 共5题 after removing one of six.
        this.context.amountTextView.text = "共" + this.questionBoxes.size + "题"
        EventBus.getDefault().post(CartRefreshEvent())
    }

    /**
     * Any state other than these three leaves the panel as it is.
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

    fun bindSuite(suite: QuestionSuite?, question: Question, holder: AudioControlHolderTwo) {
        val view = holder.itemView
        val audioView = view.findViewById<View>(R.id.audio) as AudioControlPanelView
        val suiteLayout = view.findViewById<View>(R.id.suite_layout) as LinearLayout

        // With no suite, the passage area is emptied and the audio panel hidden so a recycled row
        // shows nothing from its previous binding.
        if (suite != null) {
            renderSuiteView(suiteLayout, suite, question)

            if (suite.mediaUrl != null) {
                bindAudioPanel(audioView, suite, holder)
            } else {
                // 停用
                audioView.visibility = View.GONE
            }
        } else {
            suiteLayout.removeAllViews()
            audioView.visibility = View.GONE
        }
    }

    fun releaseAudio(holder: AudioControlHolderTwo) {
        // Does nothing for a holder with no player yet. Otherwise the subscriptions are disposed
        // and unmapped, then playback stops and the panel's progress is cleared.
        holder.player?.let { playerSubscriptions.remove(it)?.dispose() }
        holder.player?.stop()
        holder.audioControlPanelView?.resetProgress()
    }

    fun setExpandedPosition(position: Int) {
        this.expandedPosition = position
    }

    fun showMoreMenu(it: View, questionBox: QuestionInterpretation, position: Int) {
        val popupMenu = PopupMenu(mContext, it)
        // Two actions are handled: similar opens CartSimilarActivity for a result, and remove asks
        // for confirmation first.
        popupMenu.menuInflater.inflate(R.menu.errorbag_more_event, popupMenu.menu)
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            if (item.itemId == R.id.similar) {
                context.startActivityForResult(context.intentFor<CartSimilarActivity>(
                    "questionBox" to questionBox,
                    "schoolbook" to this.schoolbook,
                    "otherQuestionBoxes" to this.questionBoxes.filter { it ->
                        it.question.id != questionBox.question.id
                    }
                ), CartSimilarActivity.getRequestCode())
            }

            if (item.itemId == R.id.remove) {
                val builder = AlertDialog.Builder(context)
                builder.setCancelable(false)
                builder.setMessage("是否将该题移出组题袋")
                // Uses the position captured when the row was bound.
                builder.setPositiveButton("确定", DialogInterface.OnClickListener { dialog, which ->
                    removeQuestionBox(questionBox, position)
                })
                builder.setNegativeButton("取消", DialogInterface.OnClickListener { dialog, which -> run {} })
                builder.show()
            }

            // Returning true marks every menu click as handled.
            true
        })
    }
}
