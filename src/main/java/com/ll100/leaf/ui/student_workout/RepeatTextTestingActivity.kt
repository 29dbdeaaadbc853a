/*
 * Runs the timed repeat-text exercise: it loads the courseware, prepares one shared audio player
 * from its media URL, and plays each item through that player. createLoadObservable fills
 * repeatText, speakableText, courseware and scoreType. The other overrides read repeatText or
 * courseware, so they need that load to have finished first, because reading repeatText earlier
 * throws UninitializedPropertyAccessException. Each item starts marked unrecorded and shows the
 * record panel when its audio ends. refreshView later marks it recorded and shows its score.
 */
package com.ll100.leaf.ui.student_workout

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.model.MediaBlockWithEvents
import com.ll100.leaf.request.StudentRepeatTextsRequest
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.ui.common.speakable.AudioSpeakablePlayer
import com.ll100.leaf.ui.common.speakable.PlainEvaluatorView
import com.ll100.leaf.ui.common.speakable.RecordEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreReadView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayer
import com.ll100.leaf.dialog.ParentReminderDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import java.util.HashMap

class RepeatTextTestingActivity : HomeworkSpeakableActivity() {

    lateinit var repeatText: MediaBlockWithEvents

    override fun createLoadObservable(): Observable<String> {
        val request = StudentRepeatTextsRequest()
        request.prepare()
        request.setToken(homework3.coursewareToken)

        // The fields are set as a side effect of the mapping, and the emitted "OK" only signals
        // that loading finished.
        return request(request).map {
            repeatText = it
            speakableText = repeatText
            courseware = repeatText
            // courseware is read here, so it must be assigned first.
            scoreType = courseware.standard
            "OK"
        }
    }

    override fun observeTesting(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The !! throws a NullPointerException if resultStore has not been set before testing
        // starts.
        resultStore!!.reset()

        // Emits exactly one value and then completes. It emits true once the audio is prepared, or
        // false after showing the error. A null mediaUrl passes a null Uri on to prepare.
        return Observable.create { emitter ->
            audioPlayer.prepare(this, repeatText.mediaUrl?.let { Uri.parse(it) }).observeOn(AndroidSchedulers.mainThread()).subscribe({
                emitter.onNext(true)
                emitter.onComplete()
            }, {
                showError(it)
                emitter.onNext(false)
                emitter.onComplete()
            })
        }
    }

    override fun createItemPlayer(position: Int): SpeakablePlayer {
        val speakableItem = speakableItems[position]
        // Every item player wraps the same audioPlayer, so only one item can use the media at a
        // time.
        val speakablePlayer = AudioSpeakablePlayer(speakableItem, audioPlayer)
        // An error while playing ends the activity, but a progress error only shows a message.
        // When progress completes, the panel switches to recording.
        speakablePlayer.playingStream().subscribe({}, { ex -> showErrorAndFinish(ex) })
        speakablePlayer.progressStream().subscribe({}, { ex -> showError(ex) }, { showPanel(RecordEvaluatorView(this@RepeatTextTestingActivity)) })
        // Each call replaces the cancel action, so cancelling pauses only the most recently
        // created player.
        setCancelAction { speakablePlayer.pause() }

        val subscribed = account.subscribed(courseware.ticketCode)
        markRecorded(position, false, subscribed)

        return speakablePlayer
    }

    @Throws(AccountInvalidException::class)
    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("课本跟读")
        showProgressDialog("正在加载数据...")
        initSpeechComponents()
        startHomework()
    }

    override fun refreshView() {
        val subscribed = account.subscribed(courseware.ticketCode)
        markRecorded(playingIndex, true, subscribed)
        showPanel(ScoreReadView(this))
    }

    override fun isSpeakingEnabled(): Boolean {
        val ticketCode = repeatText.ticketCode
        val subscribed = account.subscribed(ticketCode)

        // If the account is not subscribed, the reminder dialog opens and false is returned.
        if (!subscribed) {
            ParentReminderDialog(this, currentUser, account, ticketCode).show()
        }
        return subscribed
    }

    override fun updateItemStatus(playingIndex: Int, needToScroll: Boolean) {
        if (needToScroll) {
            // When scrolling is requested, the shared player seeks to the item's start time;
            // otherwise playback position is left unchanged.
            val item = speakableItems[playingIndex]
            audioPlayer.seekTo(item.time)
        }

        this.playingIndex = playingIndex
        showPanel(PlainEvaluatorView(this@RepeatTextTestingActivity))
    }

    override fun resetSpeakable() {
        // Sends an empty map and list before the base class resets.
        notifyPageChanged(HashMap(), ArrayList(), account.subscribed(courseware.ticketCode))
        super.resetSpeakable()
    }
}
