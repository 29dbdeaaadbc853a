/*
 * Drives a textbook read-along screen on top of SpeakableActivity, where each row is a StudyItem
 * timed against one audio track. requestSpeakableText loads the text for the current textbook.
 * prepareMedia starts the current item's audio and reports success as a Boolean. Each row gets a
 * SpeakableController that shares the activity's audio player. Selecting a row seeks that player,
 * highlights the row and dispatches a select action.
 */
package com.ll100.leaf.ui.teacher_study

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.model.StudyItem
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableCallback
import com.ll100.leaf.ui.common.speakable.SpeakableController
import com.ll100.leaf.ui.common.speakable.SpeakablePlayAction
import com.ll100.leaf.ui.common.speakable.SpeakableSelectAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class RepeatTextActivity : SpeakableActivity() {

    override fun onSetup(savedInstanceState: Bundle?) {
        super.onSetup(savedInstanceState)
        setPageTitle("课本跟读")
        header().showTextbook("课本跟读")
    }

    override fun createSpeakableItem(position: Int): Speakable {
        val item = items()[position] as StudyItem

        val component = SpeakableController(item, audioPlayer())
        // Play values are dropped and only errors reach handleError.
        component.playStream().subscribe(NoopBooleanConsumer.instance, Consumer { handleError(it) })
        // Selected indices are dropped and errors go to showError. Completion of the select stream
        // dispatches a SpeakableCallback bound to this activity.
        component.selectStream().subscribe(NoopIntegerConsumer.instance, Consumer { showError(it) }, { dispatch(SpeakableCallback(this)) })
        // The reset runs through dispatch after both subscriptions above are attached.
        dispatch { component.reset() }

        activateItem(position, requesting = false, animated = true)

        return component
    }

    override fun onPlayAll() {
        activateItem(currentPosition(), true, true)
        dispatch(SpeakablePlayAction(this))
    }

    override fun onReset() {
        resetRecords(HashMap(), ArrayList(), true)
        super.onReset()
    }

/// InputData
/// ============================================================================
/// ============================================================================

    override fun requestSpeakableText(): Observable<String> {
        val req = RepeatTextRequest()
        req.initialize()
        req.textbookId = textbookId()
        // The response is consumed by loadSpeakableText; the emitted "OK" only tells the
        // subscriber that loading finished.
        return invokeRequestBackground(req).map(Function { loadSpeakableText(it); "OK" })
    }

/// Prepare
/// ============================================================================

    override fun prepareMedia(): Observable<Boolean> {
        // The keep-screen-on flag is added here and is not cleared anywhere in this class.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The !! throws if no speech engine is available.
        speechEngine()!!.reset()

        // When play emits, the header timer starts and the result is true. When play fails, the
        // error is shown and the result is false, so the error never reaches this Observable's
        // subscriber. A null mediaUrl is passed to play as null.
        return Observable.create<Boolean> { subscriber ->
            audioPlayer().play(currentItem().mediaUrl?.let { Uri.parse(it) }).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer {
                    header().startTiming()
                    subscriber.onNext(true)
                    subscriber.onComplete()
                },
                Consumer { error ->
                    showError(error)
                    subscriber.onNext(false)
                    subscriber.onComplete()
                }
            )
        }
    }

/// Action
/// ============================================================================

    override fun selectItem(position: Int, shouldPlay: Boolean) {
        // Seeking happens only when playback is requested; item.time is the seek target in the
        // shared player.
        if (shouldPlay) {
            val item = items()[position] as StudyItem
            audioPlayer().seekTo(item.time)
        }
        highlight(position)
        // The row is highlighted before the select action is dispatched.
        dispatch(SpeakableSelectAction(this))
    }
}
