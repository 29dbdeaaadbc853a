/*
 * Runs a listen-and-repeat test over a single audio track. The text is loaded with a
 * TeacherRepeatTextsRequest and stored in speakableText, and the shared audioPlayer is prepared on
 * its media URL before testing begins. Each item wraps that same player in an
 * AudioSpeakablePlayer, and selecting an item seeks to the item's start time. The panels then go
 * from plain evaluator, to record evaluator once playback of the item completes, to score view
 * once refreshView runs.
 */
package com.ll100.leaf.ui.teacher_taught

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.request.TeacherRepeatTextsRequest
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

class RepeatTextTestingActivity : TeacherStudySpeakableTextActivity() {
    override fun createLoadObservable(): Observable<String> {
        val request = TeacherRepeatTextsRequest()
        request.prepare()
        request.setToken(courseware.token)

        // The emitted "OK" only signals that loading finished; the text itself is kept in
        // speakableText, which observeTesting and the item methods read later.
        return request(request).map {
            speakableText = it

            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        // The screen stays on for the whole test, and earlier results are cleared; resultStore
        // must already be set or the !! throws.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        resultStore!!.reset()

        // Exactly one value is emitted before completing: true once the audio is prepared, or
        // false after the error has been shown. A null mediaUrl reaches prepare as a null Uri.
        val observable = Observable.create<Boolean> { e ->
            audioPlayer.prepare(this, speakableText.mediaUrl?.let { Uri.parse(it) }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ e.onNext(true); e.onComplete() }, { error -> showError(error); e.onNext(false); e.onComplete() })
        }

        return observable
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        val speakableItem = speakableItems[position] as MediaNote
        val speakablePlayer = AudioSpeakablePlayer(speakableItem, audioPlayer)
        // Errors from either stream are shown to the user. Completion of the progress stream
        // switches to RecordEvaluatorView, so the student records only after hearing the item.
        speakablePlayer.playingStream().subscribe({}, { showError(it) })
        speakablePlayer.progressStream().subscribe({}, { showError(it) }, {
            showPanel(RecordEvaluatorView(this))
        })

        setCancelAction {
            speakablePlayer.pause()
        }

        // The item is flagged with (false, true) when its player is created; refreshView later
        // flags it with (true, true) once scored.
        markRecorded(position, false, true)

        return speakablePlayer
    }

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("课本跟读")
    }

    override fun refreshView() {
        markRecorded(playingIndex, true, true)
        showPanel(ScoreReadView(this))
    }

    override fun updateItemStatus(position: Int, playable: Boolean) {
        if (playable) {
            val item = speakableItems[position] as MediaNote
            // Items share one audio file, so playing an item means seeking to its time offset;
            // non-playable items keep the current position.
            audioPlayer.seekTo(item.time)
        }

        playingIndex = position
        showPanel(PlainEvaluatorView(this))
    }

    override fun resetSpeakable() {
        // Page state is cleared with an empty map and list before the parent reset runs.
        notifyPageChanged(HashMap(), ArrayList(), true)
        super.resetSpeakable()
    }
}
