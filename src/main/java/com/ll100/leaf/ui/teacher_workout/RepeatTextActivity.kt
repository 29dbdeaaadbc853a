/*
 * Loads repeat-reading text for the homework's courseware token, then drives per-item audio
 * playback and evaluation panels. Testing starts only after readiness and audio preparation both
 * succeed. Each item gets its own player, and that player's pause becomes the cancel action. Item
 * clicks seek the shared audio player and show the plain panel; refreshView shows the score panel.
 */
package com.ll100.leaf.ui.teacher_workout

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.request.TeacherRepeatTextsRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model2.MediaNote
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayer
import com.ll100.leaf.ui.common.speakable.PlainEvaluatorView
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreReadView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import java.util.HashMap

class RepeatTextActivity : HomeworkSpeakableActivity() {
    override fun createLoadObservable(): Observable<String> {
        var request = TeacherRepeatTextsRequest()
        request.prepare()
        request.setToken(homework.coursewareToken)
        // Stores the response as both the speakable text and the courseware, then maps it to "OK",
        // so subscribers only learn that loading finished.
        return request(request).map { response ->
            speakableText = response
            courseware = response
            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        super.observeTesting()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Throws if the result store is null; otherwise it clears earlier results before a new
        // test.
        val skEgnResult = resultStore!!
        skEgnResult.reset()

        // Zip emits only after both the ready signal and audio preparation have emitted; a failure
        // in either goes to the error branch.
        return Observable.create { emitter ->
            Observable.zip(
                createReadyObservable(),
                audioPlayer.prepare(
                    this,
                    speakableText.mediaUrl?.let { Uri.parse(it) }
                ),
                OkCombiner
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    headerView.onTick()
                    emitter.onNext(true)
                    emitter.onComplete()
                }, { error ->
                    showError(error)
                    // Errors still complete the outer stream, emitting false instead of passing
                    // the error on.
                    emitter.onNext(false)
                    emitter.onComplete()
                })
        }
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        val factory = AudioSpeakablePlayer(speakableItems[position] as MediaNote, audioPlayer)
        factory.playingStream().subscribe(
            IgnoreBooleanConsumer,
            { error -> showErrorAndFinish(error) }
        )
        // Progress values are ignored; only completion of this stream matters, and it shows the
        // recording panel.
        factory.progressStream().subscribe(
            IgnoreIntegerConsumer,
            { error -> showError(error) },
            { showPanel(RecordEvaluatorView(this)); }
        )
        setCancelAction(PauseAction(factory))
        markRecorded(position, false, true)
        return factory
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(state: Bundle?) {
        super.onSessionReady(state)
        setToolbarTitle("课本跟读")

        showProgressDialog("正在加载数据...")

        initSpeechComponents()
        submitOrConfirm()

        headerView.setTextbook("课本跟读")
    }

    override fun refreshView() {
        markRecorded(playingIndex, true, true)
        showPanel(ScoreReadView(this))
    }

    override fun updateItemStatus(position: Int, isItemClick: Boolean) {
        if (isItemClick) {
            // Only clicks seek; other status updates keep the current playback position.
            audioPlayer.seekTo((speakableItems[position] as MediaNote).time)
        }
        playingIndex = position
        showPanel(PlainEvaluatorView(this))
    }

    override fun resetSpeakable() {
        // Clears page state with empty collections before the superclass reset runs.
        notifyPageChanged(HashMap(), ArrayList(), true)
        super.resetSpeakable()
    }
}
