/*
 * Testing screen where the student reads the fetched text aloud and gets it scored. Loading
 * fetches the text with the courseware token, just as the entry screen does. observeTesting keeps
 * the screen on and clears resultStore before reporting ready. updateItemStatus marks the current
 * item unrecorded and shows the recording panel, while refreshView marks it recorded and shows the
 * score evaluator. resetSpeakable empties the page before the base reset runs.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.request.StudentSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable

class SpeechTextTestingActivity: StudySpeakableTextActivity() {
    override fun createLoadObservable(): Observable<String> {
        scoreType = courseware.standard
        val request = StudentSpeechTextRequest()
        request.setPath()
        request.setToken(courseware.token)

        return request(request).map {
            speakableText = it;
            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        super.observeTesting()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // resultStore must be non-null by this point, or the !! throws.
        resultStore!!.reset()

        return Observable.just(true)
    }

    override fun createItemPlayer(index: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("课本朗读")
    }

    override fun refreshView() {
        // The subscription state for the ticket code is passed along with each recorded/unrecorded
        // mark.
        markRecorded(playingIndex, true, account.subscribed(this.courseware.ticketCode))
        showPanel(ScoreEvaluatorView(this))
    }

    override fun updateItemStatus(index: Int, status: Boolean) {
        playingIndex = index
        markRecorded(playingIndex, false, account.subscribed(courseware.ticketCode))
        showPanel(RecordingView(this))
    }

    override fun resetSpeakable() {
        // The page is cleared with an empty map and list before the base class reset runs.
        this.notifyPageChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
        super.resetSpeakable()
    }
}
