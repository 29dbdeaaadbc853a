/*
 * Adapter for a teacher's error-bag list, one row per question statistic. Each row shows the
 * category, the class and school wrong rates, the question rendered with its correct answers, a
 * cart toggle, a menu for removing the record and, for questions in a suite, a collapsible suite
 * section with audio. `convert` fills a row and calls `addQuestionView` and `bindSuite`. Expanding
 * a suite runs `showSuiteContent` and `startAudioPlayback`, which calls `bindPlaybackProgress`.
 * Each holder keeps its current player and panel, and `playerSubscriptions` keeps that player's
 * event subscriptions so `releasePlayer` can dispose them on recycle or before a new player
 * starts.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_talk.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.QuestionSuite
import com.ll100.leaf.request.QuestionStatRecordDeleteRequest
import com.ll100.leaf.model2.QuestionType
import com.ll100.leaf.ui.common.testable.AnswerInputManager
import com.ll100.leaf.ui.common.testable.AnswerOptionsView
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ContentLayout
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.QuestionTextAreaView
import com.ll100.leaf.ui.common.testable.QuestionView
import com.ll100.leaf.ui.common.testable.ViewStyle
import com.ll100.leaf.ui.teacher_cart.CartRefreshEvent
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerState
import com.xw.repo.VectorCompatTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal

/**
 * The same `statistics` list is handed to the base adapter as its data, and the sibling lookup in
 * `convert` and the index lookup in `removeRecord` read it.
 */
class ErrorbagStatisticAdapter(
    val statistics: List<QuestionStatistic>,
    val userBaseActivity: AccountActivity
) : BaseQuickAdapter<QuestionStatistic, AudioViewHolder>(
        R.layout.teacher_statistic,
        statistics
    ) {

    /**
     * Keyed by player so `releasePlayer` can find and dispose the subscriptions made by
     * `bindPlaybackProgress` for the player a holder holds.
     */
    private val playerSubscriptions = HashMap<AudioPlayer, CompositeDisposable>()

    /**
     * Dispose the holder's player and subscriptions when the row leaves the screen, so a reused
     * holder does not keep playing or updating a stale panel.
     */
    override fun onViewRecycled(holder: AudioViewHolder) {
        super.onViewRecycled(holder)
        releasePlayer(holder)
    }

    /**
     * Sends the delete request with a progress dialog that is dismissed on both success and error,
     * then removes the row from the list on the main thread.
     */
    fun removeRecord(statRecord: QuestionStatistic) {
        userBaseActivity.showProgressDialog("正在移除")
        userBaseActivity.request(QuestionStatRecordDeleteRequest().apply {
            setQuestionStatRecordPath()
            setStatRecord(statRecord)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { userBaseActivity.dismissDialog() }
            .subscribe({
                // The index is read before `data.remove`, while the record can still be found in
                // the list.
                notifyItemRemoved(statistics.indexOf(statRecord))
                data.remove(statRecord)
                notifyDataSetChanged()
                notifyItemRangeChanged(0, statistics.size - 1)
            }, {
                userBaseActivity.showError(it)
            })
    }

    /**
     * Rendering is posted so it runs after layout, when `measuredWidth` holds the real width that
     * the question content is laid out against.
     */
    fun addQuestionView(contentLayout: LinearLayout, statRecord: QuestionStatistic) {
        contentLayout.post {
            val contentWidth = contentLayout.measuredWidth
            val questionView = QuestionView(mContext, null)
            questionView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val question = statRecord.question
            val answerManager = AnswerInputManager(mContext)
            // The manager is marked expanded and ready and given only the correct inputs, each
            // flagged true, so the rendered question shows the right answers instead of waiting
            // for input.
            answerManager.expanded = true
            answerManager.ready = true
            answerManager.setAnswerInputs(statRecord.questionDetails.correctInputs.map {
                AnswerInput(it, true)
            })
            var questionProps = QuestionProps(
                17f,
                contentWidth,
                question,
                null,
                answerManager,
                statRecord.question.id,
                ContextCompat.getColor(mContext, R.color.testable_text_color),
                false,
                false
            )
            questionView.renderContent(questionProps)
            contentLayout.addView(questionView)
            questionView.releaseChildren()
            // Only select and boolean questions get an options view and only textarea questions
            // get a text area; every other type shows just the question view.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val answerOptionsView = AnswerOptionsView(mContext)
                answerOptionsView.setupOptions(questionProps)
                contentLayout.addView(answerOptionsView)
            }
            if (question.type == QuestionType.textarea) {
                val questionTextAreaView = QuestionTextAreaView(mContext, questionProps)
                questionTextAreaView.bindQuestion()
                // Turning off focus in touch mode keeps the text area from taking focus when
                // tapped, so the row stays display-only.
                questionTextAreaView.textArea.isFocusableInTouchMode = false
                contentLayout.addView(questionTextAreaView)
            }
        }
    }

    /**
     * Shows the confirmed cart icon when `questionId` is in `questionIds`, otherwise the add icon.
     */
    fun updateSelectedIcon(questionIds: ArrayList<Long>, questionId: Long, imageView: ImageView) {
        val cartDrawable = if (questionIds.contains(questionId)) {
            ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add_confirmed)
        } else {
            ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add)
        }
        imageView.setImageDrawable(cartDrawable)
    }

    /**
     * Maps a player state onto the panel controls; any state other than playing, paused or ended
     * leaves the panel as it is.
     */
    fun updatePlayState(audioControlPanelView: AudioControlPanelView, event: AudioPlayerState) {
        when (event) {
            AudioPlayerState.PLAYING -> {
                audioControlPanelView.showPlayingControls()
            }
            AudioPlayerState.PAUSED -> {
                audioControlPanelView.showPausedControls()
            }
            AudioPlayerState.ENDED -> {
                audioControlPanelView.resetPanel()
            }
            else -> {
            }
        }
    }

    /**
     * Each bind resets the suite section to collapsed, since the holder may still show the state
     * of an earlier row.
     */
    fun bindSuite(holder: AudioViewHolder, statRecord: QuestionStatistic) {
        val suiteButtonLayout = holder.itemView.findViewById<LinearLayout>(R.id.suite_button_layout)!!
        val audioControlPanelView = holder.itemView.findViewById<View>(R.id.audio) as AudioControlPanelView
        var suiteContentLayout = holder.itemView.findViewById<View>(R.id.suite_content) as LinearLayout
        var suiteContentDetail = holder.itemView.findViewById<LinearLayout>(R.id.suite_detail_section)!!
        val suiteButtonTextView = holder.itemView.findViewById<VectorCompatTextView>(R.id.suite_button)!!
        suiteContentDetail.visibility = View.GONE
        suiteButtonTextView.text = "查看题干 "
        // The toggle button appears only for questions that belong to a suite.
        if (statRecord.question.suiteId != null) {
            suiteButtonLayout.visibility = View.VISIBLE
        } else {
            suiteButtonLayout.visibility = View.GONE
        }
        // Expanding renders the suite again and starts audio when the suite has a media URL;
        // collapsing only hides the section and does not touch the player.
        suiteButtonLayout.setOnClickListener {
            if (suiteContentDetail.visibility == View.VISIBLE) {
                suiteButtonTextView.text = "查看题干 "
                suiteContentDetail.visibility = View.GONE
            } else {
                suiteContentDetail.visibility = View.VISIBLE
                suiteButtonTextView.text = "收起题干 "
                showSuiteContent(suiteContentLayout, statRecord)
                // `suite!!` relies on every record whose question has a `suiteId` also carrying a
                // suite.
                if (statRecord.suite!!.mediaUrl != null) {
                    startAudioPlayback(holder, audioControlPanelView, statRecord)
                }
            }
        }
    }

    /**
     * With no player on the holder, only the progress reset can happen; otherwise the player's
     * subscriptions are removed from the map and disposed before it is stopped.
     */
    fun releasePlayer(holder: AudioViewHolder) {
        holder.player?.let { playerSubscriptions.remove(it)?.dispose() }
        holder.player?.stop()
        holder.audioControlPanelView?.resetProgress()
    }

    /**
     * Shows the overflow menu for a row; its remove item asks for confirmation before
     * `removeRecord` runs.
     */
    fun showMoreMenu(view: View, statRecord: QuestionStatistic) {
        val popupMenu = PopupMenu(mContext, view)
        popupMenu.getMenuInflater().inflate(R.menu.errorbag_remove_event, popupMenu.getMenu())
        popupMenu.show()

        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when {
                    item.getItemId() == R.id.remove -> {
                        val builder = AlertDialog.Builder(userBaseActivity)
                        // The dialog cannot be dismissed by tapping outside or pressing back, so
                        // the user must choose confirm or cancel.
                        builder.setCancelable(false)
                        builder.setMessage("是否将该题移出错题袋")
                        builder.setPositiveButton(
                            "确定",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    removeRecord(statRecord)
                                }
                            })
                        builder.setNegativeButton(
                            "取消",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                }
                            })
                        builder.show()
                    }
                }
                // Returning true marks every menu click as handled, including items other than
                // remove.
                return true
            }
        })
    }

    /**
     * The progress bar uses the suite's own media duration when it is set and falls back to the
     * player's duration.
     */
    fun bindPlaybackProgress(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: QuestionSuite) {
        val suiteMediaEndTime = suite.mediaDuration
        val finalDuration: Double = suite.mediaDuration?.toDouble() ?: player.duration
        val subscriptions = CompositeDisposable()
        // The subscriptions are registered before anything is added, so `releasePlayer` can
        // dispose them.
        playerSubscriptions[player] = subscriptions
        subscriptions.add(AudioPlayerEvents.timeUpdates(player).subscribe { progress ->
            audioControlPanelView?.updateProgress(progress, finalDuration)
            // Stop and rewind once playback runs past the suite's own media length
            if (suiteMediaEndTime != null && progress > suiteMediaEndTime) {
                // Example: with a `mediaDuration` of 30 and a time update at 30.5, the player
                // pauses, goes back to 0 and the bar shows 0 of 30.
                player.pause()
                player.seekTo(0.0)
                audioControlPanelView.updateProgress(0.0, finalDuration)
            }
        })

        // Player state events drive the panel controls; errors go to the hosting activity's error
        // display through a cast of `mContext`.
        subscriptions.add(AudioPlayerEvents.events(player).subscribe({ state ->
            updatePlayState(audioControlPanelView, state)
        }, { e ->
            (mContext as AccountActivity).showError(e)
        }))
    }

    /**
     * Shows the panel and replaces any earlier player on the holder with a new one, which the
     * panel is bound to through the answer manager.
     */
    fun startAudioPlayback(
        holder: AudioViewHolder,
        audioControlPanelView: AudioControlPanelView,
        statRecord: QuestionStatistic
    ) {
        audioControlPanelView.visibility = View.VISIBLE
        // Releasing first disposes the old player's subscriptions, so they no longer update this
        // panel once it is rebound.
        releasePlayer(holder)
        val answerManager = AnswerInputManager(mContext)
        val player = AudioPlayer()
        answerManager.player = player
        holder.player = player
        holder.audioControlPanelView = audioControlPanelView
        updatePlayState(audioControlPanelView, player.state)
        // The saved position is shown only while playing or paused; in any other state the bar
        // starts at zero.
        val playState = arrayListOf<AudioPlayerState>(
            AudioPlayerState.PLAYING,
            AudioPlayerState.PAUSED
        )
        if (playState.contains(player.state)) {
            val position = player.position
            audioControlPanelView.updateProgress(position, statRecord.suite?.mediaDuration?.toDouble() ?: player.duration)
        } else {
            audioControlPanelView.resetProgress()
        }
        bindPlaybackProgress(audioControlPanelView, player, statRecord.suite!!)
        audioControlPanelView.bind(statRecord.suite!!, answerManager)
    }

    /**
     * The layout is cleared at once and filled after layout, so repeated expands do not stack
     * copies and the content is measured against the real width.
     */
    fun showSuiteContent(suiteContentLayout: LinearLayout, statRecord: QuestionStatistic) {
        suiteContentLayout.visibility = View.VISIBLE
        suiteContentLayout.removeAllViews()
        suiteContentLayout.post {
            val contentLayout = ContentLayout(mContext)
            val viewStyle = ViewStyle(
                17f,
                suiteContentLayout.measuredWidth,
                statRecord.question.id,
                ContextCompat.getColor(mContext, R.color.testable_text_color)
            )
            contentLayout.renderContent(statRecord.suite!!.formattedContent, viewStyle)
            suiteContentLayout.addView(contentLayout)
        }
    }

    /**
     * Binds one row; every listener is set again on each bind because holders are reused across
     * records.
     */
    override fun convert(
        holder: AudioViewHolder,
        statRecord: QuestionStatistic
    ) {
        val question = statRecord.question
        val questionId = statRecord.question.id
        holder.itemView.run {
            findViewById<TextView>(R.id.category)!!.run {
                text = statRecord.question.category.name
            }
            findViewById<TextView>(R.id.wrong_percent)!!.run {
                // Both rates are rounded half-up to one decimal, so 12.35 shows as "12.4%" and
                // 12.34 as "12.3%".
                text = ("错率: " + statRecord.clazzWrongPercent.setScale(
                    1,
                    BigDecimal.ROUND_HALF_UP
                ) + "% / " + "学校错率: " + statRecord.schoolQuestionStatistic.schoolWrongPercent.setScale(
                    1,
                    BigDecimal.ROUND_HALF_UP
                ) + "%")
            }
            val contentLayout = findViewById<View>(R.id.content) as LinearLayout
            // Clears the question views a reused holder kept from an earlier record before new
            // ones are added.
            contentLayout.removeAllViews()

            val selectedIcon = findViewById<View>(R.id.errorbag_selected_icon) as ImageView
            // A missing selection in the session is treated as an empty list, so the icon shows as
            // not added.
            var questionIds = userBaseActivity.userSession.selectedCartQuestionIds.get() ?: arrayListOf()
            updateSelectedIcon(questionIds, questionId, selectedIcon)

            selectedIcon.setOnClickListener {
                // A set keeps the ids free of duplicates when suite siblings are added.
                var checkingQuestionIds = HashSet<Long>()
                checkingQuestionIds.addAll(userBaseActivity.userSession.selectedCartQuestionIds.get() ?: arrayListOf())
                if (checkingQuestionIds.contains(questionId)) {
                    // Removing drops only this question, while adding below pulls in its suite
                    // siblings.
                    checkingQuestionIds.remove(questionId)
                } else {
                    // Questions of the same suite are added together
                    var sibColl = statistics.filter { statistic ->
                        statistic.question.suiteId == question.suiteId && question.suiteId != null
                    }
                    var sibIds = sibColl.map { stat ->
                        stat.question.id
                    }
                    if (sibIds.isEmpty()) {
                        checkingQuestionIds.add(questionId)
                    } else {
                        checkingQuestionIds.addAll(sibIds.toTypedArray())
                    }
                }
                // The stored selection is cleared with `pop` and then replaced with the updated
                // list.
                userBaseActivity.userSession.selectedCartQuestionIds.pop()
                questionIds = ArrayList(checkingQuestionIds)
                userBaseActivity.userSession.selectedCartQuestionIds.set(questionIds)
                updateSelectedIcon(questionIds, questionId, selectedIcon)
                // Posts a cart refresh so subscribers to the event can update after the selection
                // changed.
                EventBus.getDefault().post(CartRefreshEvent())
            }

            findViewById<ImageView>(R.id.errorbag_more_event)!!.setOnClickListener { view ->
                showMoreMenu(view, statRecord)
            }

            addQuestionView(contentLayout, statRecord)

            bindSuite(holder, statRecord)
        }
    }
}
