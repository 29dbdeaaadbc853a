/*
 * Runs a read-aloud test with no audio source. The text is loaded with TeacherSpeechTextRequest,
 * and observeTesting succeeds at once. Selecting an item marks it and shows RecordingView;
 * refreshView marks it recorded and shows ScoreEvaluatorView. createItemPlayer throws, so items
 * here are recorded but never played.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.request.TeacherSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import java.util.ArrayList
import java.util.HashMap

class SpeechTextTestingActivity : TeacherStudySpeakableTextActivity() {
    override fun createLoadObservable(): Observable<String> {
        val request = TeacherSpeechTextRequest()
        request.setPath()
        request.setToken(courseware.token)

        return request(request).map {
            speakableText = it

            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The screen stays on and old results are cleared; no media needs preparing, so true is
        // emitted immediately.
        resultStore!!.reset()

        return Observable.just(true)
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        throw NotImplementedError("should never invoke!")
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)
        setToolbarTitle("课本朗读")
    }

    override fun refreshView() {
        markRecorded(playingIndex, true, true)
        showPanel(ScoreEvaluatorView(this))
    }

    override fun updateItemStatus(position: Int, playable: Boolean) {
        playingIndex = position
        // The item is flagged (false, true) when recording starts and (true, true) in refreshView
        // after scoring.
        markRecorded(playingIndex, false, true)
        showPanel(RecordingView(this))
    }

    override fun resetSpeakable() {
        // Page state is cleared with an empty map and list before the parent reset runs.
        notifyPageChanged(HashMap(), ArrayList(), true)
        super.resetSpeakable()
    }

}
