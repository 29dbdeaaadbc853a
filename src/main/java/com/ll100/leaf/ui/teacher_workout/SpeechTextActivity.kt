/*
 * Runs a whole-text read-aloud exercise for a teacher, building on HomeworkSpeakableActivity.
 * Loading requests the text by courseware token and stores the same response as both the text to
 * read and the courseware. A testing round resets the result store, waits for the ready signal and
 * reports success or failure as a single Boolean. Recording and scoring swap the bottom panel for
 * one item at a time, tracked through playingIndex.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.request.TeacherSpeechTextRequest
import com.ll100.leaf.ui.common.speakable.RecordingView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class SpeechTextActivity: HomeworkSpeakableActivity() {

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("课本朗读")

        // The progress dialog is shown before initSpeechComponents and submitOrConfirm, which
        // presumably dismiss it once loading finishes.
        showProgressDialog("正在加载数据...")

        initSpeechComponents()

        submitOrConfirm()

        headerView.setTextbook("课本朗读")
    }

    /**
     * The token is set after setPath(), so setPath() cannot overwrite it.
     */
    override fun createLoadObservable(): Observable<String> {
        val request = TeacherSpeechTextRequest()
        request.setPath()
        request.setToken(homework.coursewareToken)

        // The response is stored twice, as speakableText and as courseware. The emitted "OK" only
        // signals completion; callers ignore its value.
        return request(request)
                .map {
                    speakableText = it
                    courseware = it
                    "OK"
                }
    }

    override fun observeTesting(): Observable<Boolean> {
        // Keeps the screen awake while the student reads, since a long recording must not be cut
        // off by sleep.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val store = resultStore
        // Throws if resultStore is null; otherwise it clears earlier results so a new round starts
        // empty.
        store!!.reset()

        // Wraps the ready signal so this observable never errors: success ticks the header and
        // emits true, while failure shows the error and emits false. Both paths then complete on
        // the main thread.
        return Observable.create<Boolean> { subscriber ->
            createReadyObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        headerView.onTick()
                        subscriber.onNext(true)
                        subscriber.onComplete()
                    }, {
                        showError(it)
                        subscriber.onNext(false)
                        subscriber.onComplete()
                    })
        }
    }

    override fun refreshView() {
        // Marks the item at playingIndex, the index stored by updateItemStatus, and then shows the
        // score panel.
        markRecorded(playingIndex, true, true)
        val scoreEvaluateView = ScoreEvaluatorView(this)
        showPanel(scoreEvaluateView)
    }

    override fun updateItemStatus(index: Int, failToRecord: Boolean) {
        // Storing the index here lets a later refreshView mark the same item.
        playingIndex = index
        markRecorded(playingIndex, false, true)

        val recordingView = RecordingView(this)
        showPanel(recordingView)
    }

    override fun resetSpeakable() {
        // Clears the page with an empty map and list before the base reset runs.
        notifyPageChanged(HashMap<String, String>(), ArrayList(), true)
        
        super.resetSpeakable()
    }

    override fun createItemPlayer(index: Int): SpeakablePlayer {
        // Any base-class path that builds per-item players must never reach this class, because
        // this method always throws.
        throw NotImplementedError("should never invoke!")
    }
}
