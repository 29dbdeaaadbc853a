/*
 * Runs a textbook read-aloud screen on top of SpeakableActivity with no reference audio. Its text
 * comes from a SpeechTextRequest for the current textbook. Preparing media only keeps the screen
 * on, resets the speech engine and starts the header timer. Play-all and selection both activate
 * the current item and dispatch an action bound to this activity, with no per-item controller.
 */
package com.ll100.leaf.ui.teacher_study

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.Speakable
import com.ll100.leaf.ui.common.speakable.SpeakableController2
import com.ll100.leaf.ui.common.speakable.SpeakableStarter
import io.reactivex.Observable
import io.reactivex.functions.Function

class SpeechTextActivity : SpeakableActivity() {

    override fun onSetup(savedInstanceState: Bundle?) {
        super.onSetup(savedInstanceState)
        setPageTitle("课本朗读")
        header().showTextbook("课本朗读")
    }

    override fun createSpeakableItem(position: Int): Speakable {
        throw NotImplementedError("should never invoke!")
    }

    override fun onPlayAll() {
        activateItem(currentPosition(), true, true)
        dispatch(SpeakableController2(this))
    }

    override fun onReset() {
        resetRecords(HashMap(), ArrayList(), true)
        super.onReset()
    }

/// InputData
/// ============================================================================
/// ============================================================================

    override fun requestSpeakableText(): Observable<String> {
        val req = SpeechTextRequest()
        req.initialize()
        req.textbookId = textbookId()
        // loadSpeakableText consumes the response; "OK" only marks completion.
        return invokeRequestBackground(req).map(Function { loadSpeakableText(it); "OK" })
    }

/// Prepare
/// ============================================================================

    override fun prepareMedia(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The !! throws if no speech engine is available.
        speechEngine()!!.reset()

        header().startTiming()
        // Emits true at once because no audio has to load, so this preparation never reports
        // false.
        return Observable.just(true)
    }

/// Action
/// ============================================================================

    override fun selectItem(position: Int, play: Boolean) {
        highlight(position)

        // Activation uses currentPosition rather than the position argument, with requesting set
        // to false, and the play flag is not consulted.
        activateItem(currentPosition(), false, true)
        dispatch(SpeakableStarter(this))
    }
}
