/*
 * Runs the timed speech-text exercise. It has no media to prepare, so testing can start as soon as
 * the courseware has loaded. Loading fills speechText3, speakableText, courseware and scoreType.
 * isSpeakingEnabled blocks recording and shows the parent reminder when the ticket is not
 * subscribed. Changing items shows the recording panel with the item marked unrecorded, and
 * refreshView marks it recorded and shows the score evaluator.
 */
package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.request.StudentSpeechTextRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.speakable.RecordingView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.dialog.ParentReminderDialog
import io.reactivex.Observable
import java.util.ArrayList
import java.util.HashMap

class SpeechTextTestingActivity : HomeworkSpeakableActivity() {

    lateinit var speechText3: SpeechText

    override fun createLoadObservable(): Observable<String> {
        val request = StudentSpeechTextRequest()
        request.setPath()
        request.setToken(homework3.coursewareToken)

        return request(request).map {
            speechText3 = it
            speakableText = speechText3
            courseware = speechText3
            scoreType = courseware.standard
            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        super.observeTesting()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The !! throws a NullPointerException if resultStore was not set before testing.
        resultStore!!.reset()

        // Emits true straight away because there is no audio to prepare first.
        return Observable.just(true)
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("课本朗读")
        showProgressDialog("正在加载数据...")
        initSpeechComponents()
        startHomework()
    }

    override fun refreshView() {
        val subscribed = account.subscribed(courseware.ticketCode)
        markRecorded(playingIndex, true, subscribed)
        showPanel(ScoreEvaluatorView(this))
    }

    override fun isSpeakingEnabled(): Boolean {
        val ticketCode = speechText3.ticketCode
        val subscribed = account.subscribed(ticketCode)

        // If the account is not subscribed, the dialog opens and false stops speaking.
        if (!subscribed) {
            ParentReminderDialog(this, currentUser, account, ticketCode).show()
        }
        return subscribed
    }

    /**
     * needToScroll is ignored because there is no audio position to seek.
     */
    override fun updateItemStatus(playingIndex: Int, needToScroll: Boolean) {
        this.playingIndex = playingIndex
        markRecorded(this.playingIndex, false, account.subscribed(courseware.ticketCode))
        showPanel(RecordingView(this))
    }

    override fun resetSpeakable() {
        // Sends an empty map and list before the base class resets.
        notifyPageChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
        super.resetSpeakable()
    }
}
