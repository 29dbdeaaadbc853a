/*
 * Preview screen for a text-repeating homework: it loads the text block, lists its speakable items
 * and launches RepeatTextTestingActivity for the actual attempt. createLoadObservable stores the
 * single loaded result as repeatText, courseware and speakableText. onPostLoad, onPreRender and
 * the item overrides then read those fields, so they depend on that load having finished. Starting
 * and redoing both send the same three extras with request code 0. Redo is open only to accounts
 * subscribed to the courseware's ticket code; other accounts get the parent reminder dialog. Every
 * item player shares one audioPlayer.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import com.ll100.leaf.dialog.ParentReminderDialog
import com.ll100.leaf.model.MediaBlockWithEvents
import com.ll100.leaf.model2.MediaNote
import com.ll100.leaf.request.StudentRepeatTextsRequest
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayer
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.ui.common.testable.NoOpDialogClickListener
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.internals.AnkoInternals

class RepeatTextActivity : HomeworkSpeakablePreviewActivity() {
    /**
     * Assigned only in createLoadObservable's map step; reading it earlier throws because it is
     * lateinit.
     */
    lateinit var repeatText: MediaBlockWithEvents

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        // filterNotNull drops a missing subhead, so the title is either the fixed label alone or
        // the label and subhead joined by " - ".
        coursewareTypeTitleView.text = listOf("课本跟读", homework.coursewareSubhead).filterNotNull().joinToString(" - ")
        this@RepeatTextActivity.showProgressDialog("正在加载数据...")
        loadData()
    }

    override fun refreshView() {
        // Passes true for the current playing index, unlike createItemPlayer, which passes false
        // for a newly created player.
        this@RepeatTextActivity.markRecorded(this@RepeatTextActivity.playingIndex, true, account.subscribed(courseware.ticketCode))
    }

    override fun onBindViews() {
        this@RepeatTextActivity.startSection.showCoursewareEstimate(this@RepeatTextActivity.courseware)
        // Tracks the start and opens the testing activity with the workathon, homework and paper
        // under the keys workathon3, homework3 and homeworkPaper3; request code 0 routes its
        // result back here.
        this@RepeatTextActivity.startSection.startButton.setOnClickListener {
            this@RepeatTextActivity.mixpanel.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)

            val intent = AnkoInternals.createIntent(this@RepeatTextActivity, RepeatTextTestingActivity::class.java, arrayOf(
                    "workathon3" to workathon,
                    "homework3" to homework,
                    "homeworkPaper3" to homeworkPaper
            ))
            startActivityForResult(intent, 0)
        }

        redoSection4.redoButton.setOnClickListener {
            // Unsubscribed accounts cannot redo and see the parent reminder instead of the
            // confirmation dialog.
            if (!account.subscribed(courseware.ticketCode)) {
                ParentReminderDialog(this, currentUser, account, courseware.ticketCode).show()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setTitle("作业重做")
                builder.setMessage("在截止时间前您可以重做该做业")
                // Confirming repeats exactly the start button's tracking and launch.
                builder.setPositiveButton("重做") { dialog, which ->
                    this@RepeatTextActivity.mixpanel.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)

                    val intent = AnkoInternals.createIntent(this@RepeatTextActivity, RepeatTextTestingActivity::class.java, arrayOf(
                            "workathon3" to workathon,
                            "homework3" to homework,
                            "homeworkPaper3" to homeworkPaper
                    ))
                    startActivityForResult(intent, 0)
                }
                builder.setNegativeButton("取消", NoOpDialogClickListener)
                showBuilderDialog(builder)
            }
        }
    }

    override fun resetSpeakable() {
        // Clears the page state with an empty map and list before the base reset runs.
        this@RepeatTextActivity.notifyPageChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
        super.resetSpeakable()
    }

    override fun onPreRender() {
        header.detailShowTextView.setOnClickListener {
            // The dialog is kept in presenter and built with the loaded text's code, so this click
            // works only after loading has set repeatText.
            this@RepeatTextActivity.presenter = HomeworkDetailDialog(this, workathon, homework, homeworkPaper, null, this@RepeatTextActivity.repeatText.code)
            presenter?.show()
        }
    }

    override fun onPostLoad() {
        // Uses the loaded block's ticket code where other checks use courseware.ticketCode; both
        // read the same object because createLoadObservable assigns one result to both fields.
        val testament = repeatText.ticketCode
        if (!account.subscribed(testament)) {
            this@RepeatTextActivity.vipWarningView6.visibility = View.VISIBLE
            this@RepeatTextActivity.vipWarningView6.showUnavailableWarning(account, currentUser, testament, this)
        } else {
            this@RepeatTextActivity.vipWarningView6.visibility = View.GONE
        }
    }

    override fun updateItemStatus(position: Int, isPlaying: Boolean) {
        if (isPlaying) {
            // The cast assumes every speakable item is a MediaNote; seeking moves the shared audio
            // to that note's time before the item is selected.
            val item = speakableItems[position] as MediaNote
            this@RepeatTextActivity.audioPlayer.seekTo(item.time)
        }
        this@RepeatTextActivity.selectItem(position)
    }

    override fun createLoadObservable(): Observable<String> {
        val request = StudentRepeatTextsRequest()
        request.prepare()
        request.setToken(homework.coursewareToken)
        // The same result becomes repeatText, courseware and speakableText, so all three refer to
        // one object after loading; the emitted "OK" carries no data.
        return this@RepeatTextActivity.request(request).map { result ->
            this@RepeatTextActivity.repeatText = result
            this@RepeatTextActivity.courseware = result
            this@RepeatTextActivity.speakableText = result

            // Reads the courseware assigned just above, so it must run after that assignment.
            scoreType = courseware.standard

            "OK"
        }
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        val item = speakableItems[position] as MediaNote
        // Every item player drives the one shared audioPlayer.
        val player = AudioSpeakablePlayer(item, audioPlayer)
        // A playing-stream failure ends the activity, whereas a progress-stream failure only shows
        // the error; normal values go to the no-op consumers.
        player.playingStream().subscribe(NoOpBooleanConsumer, {ex ->
            showErrorAndFinish(ex)
        })
        player.progressStream().subscribe(NoOpIntegerConsumer, { ex ->
            showError(ex)
        }, NoOpAction)
        // Overwritten on each call, so cancelling pauses only the most recently created player.
        cancelAction = {
            player.pause()
        }
        this@RepeatTextActivity.markRecorded(position, false, account.subscribed(courseware.ticketCode))

        return player
    }

    /**
     * Stateless no-op callbacks shared by the subscriptions in createItemPlayer.
     */
    private object NoOpBooleanConsumer : Consumer<Boolean> {
        override fun accept(t: Boolean) {
        }
    }

    private object NoOpIntegerConsumer : Consumer<Int> {
        override fun accept(t: Int) {
        }
    }

    private object NoOpAction : Action {
        override fun run() {}
    }
}
