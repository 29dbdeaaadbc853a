/*
 * Shows the preview page for a speech-text homework. It loads the courseware, shows a VIP warning
 * when the ticket is not subscribed, and opens SpeechTextTestingActivity from either the start
 * button or the redo button. Loading stores the response in speakableText, speechText and
 * courseware, and sets scoreType from it. The start button launches the testing activity straight
 * away. Redo first checks the subscription, then asks for confirmation in a dialog that cannot be
 * cancelled, and only then launches the same activity with the same extras and request code 0. The
 * workathon, homework and paper are passed under keys ending in "3".
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.request.StudentSpeechTextRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.speakable.RecordingView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.ui.common.testable.NoOpDialogClickListener
import com.ll100.leaf.dialog.ParentReminderDialog
import io.reactivex.Observable
import org.jetbrains.anko.intentFor
import java.util.ArrayList
import java.util.HashMap

class SpeechTextActivity : HomeworkSpeakablePreviewActivity() {

    lateinit var speechText: SpeechText

    override fun createLoadObservable(): Observable<String> {
        val request = StudentSpeechTextRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)

        // speakableText receives the response before speechText is assigned; speechText is read
        // later by onPostLoad and onPreRender.
        return request(request).map {
            speakableText = it
            speechText = it
            courseware = it
            scoreType = courseware.standard
            "OK"
        }
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        // listOfNotNull drops a null subhead, so the title is "课本朗读" alone, or "课本朗读 - X" when the
        // subhead is X.
        coursewareTypeTitleView.text = listOfNotNull("课本朗读", homework.coursewareSubhead).joinToString(" - ")
        showProgressDialog("正在加载数据...")
        // The preview loads with loadData, not startHomework as the testing activities do.
        loadData()
    }

    override fun refreshView() {
        // Only marks the item recorded and leaves the panel as it is.
        markRecorded(playingIndex, true, account.subscribed(courseware.ticketCode))
    }

    override fun onPostLoad() {
        val ticketCode = speechText.ticketCode
        val subscribed = account.subscribed(ticketCode)

        // Hides the warning when subscribed. Otherwise it shows the warning and fills it with the
        // unavailable message for this ticket.
        if (subscribed) {
            vipWarningView6.visibility = View.GONE
        } else {
            vipWarningView6.visibility = View.VISIBLE
            vipWarningView6.showUnavailableWarning(account, currentUser, ticketCode, this)
        }
    }

    /**
     * needToScroll is ignored. Each status change marks the item unrecorded and shows the
     * recording panel.
     */
    override fun updateItemStatus(playingIndex: Int, needToScroll: Boolean) {
        this.playingIndex = playingIndex
        markRecorded(this.playingIndex, false, account.subscribed(courseware.ticketCode))
        showPanel(RecordingView(this@SpeechTextActivity))
    }

    override fun onPreRender() {
        header.detailShowTextView.setOnClickListener {
            // A new dialog is built on every click and kept in presenter. speechText.code is read
            // at click time.
            presenter = HomeworkDetailDialog(this@SpeechTextActivity, workathon, homework, homeworkPaper, null, speechText.code)
            presenter?.show()
        }
    }

    override fun onBindViews() {
        startSection.showCoursewareEstimate(courseware)
        startSection.startButton.setOnClickListener {
            // This tracking event is the same one the redo confirmation sends.
            mixpanel.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)
            startActivityForResult(intentFor<SpeechTextTestingActivity>(
                    "workathon3" to workathon,
                    "homework3" to homework,
                    "homeworkPaper3" to homeworkPaper
            ), 0)
        }

        // The explicit View.OnClickListener gives the lambda the label that return@OnClickListener
        // needs.
        redoSection4.redoButton.setOnClickListener(View.OnClickListener {
            val ticketCode = courseware.ticketCode
            // When the account is not subscribed, the reminder dialog opens and redo stops before
            // the confirmation.
            if (!account.subscribed(ticketCode)) {
                ParentReminderDialog(this, currentUser, account, ticketCode).show()
                return@OnClickListener
            }

            val builder = AlertDialog.Builder(this)
            // Because the dialog cannot be cancelled, it can only be closed with one of its two
            // buttons.
            builder.setCancelable(false)
            builder.setTitle("作业重做")
            builder.setMessage("在截止时间前您可以重做该做业")
            builder.setPositiveButton("重做", DialogInterface.OnClickListener { _, _ ->
                mixpanel.track("学生开始作业练习", homework, workathon, homework.schoolbook, workathon.clazz)
                startActivityForResult(intentFor<SpeechTextTestingActivity>(
                        "workathon3" to workathon,
                        "homework3" to homework,
                        "homeworkPaper3" to homeworkPaper
                ), 0)
            })
            builder.setNegativeButton("取消", NoOpDialogClickListener)
            showBuilderDialog(builder)
        })
    }

    override fun resetSpeakable() {
        // Sends an empty map and list before the base class resets.
        notifyPageChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
        super.resetSpeakable()
    }
}
