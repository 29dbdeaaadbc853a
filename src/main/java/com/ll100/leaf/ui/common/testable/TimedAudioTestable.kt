/*
 * Plays one audio url for a page and advances when playback ends or elapsed seconds reach
 * timeLimit. applyTheme wires the play/pause button and starts prepareAndPlay at once.
 * prepareAndPlay releases the player and disables the button until preparation finishes or fails.
 * On success it subscribes observePlayer before calling play. Player events set the prompt, and
 * errors show a message and reset the panel to the ready prompt.
 */
package com.ll100.leaf.ui.common.testable

import android.net.Uri
import android.view.View
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.android.schedulers.AndroidSchedulers

open class TimedAudioTestable(private val url: String, val timeLimit: Double) : SpeakablePanelController() {

    override fun applyTheme(controller: TestablePageFragment) {
        panel.actionButtonTap(QuestionSpeakablePanel.ControlState.play, QuestionSpeakablePanel.ControlState.pause).subscribe { controlState ->
            // A player that is not prepared yet is prepared again instead of toggled
            if (controller.player.state == AudioPlayerState.PENDING) {
                prepareAndPlay(controller)
            } else {
                when (controlState) {
                    QuestionSpeakablePanel.ControlState.play -> {
                        controller.player.play()
                    }
                    QuestionSpeakablePanel.ControlState.pause -> {
                        controller.player.pause()
                    }
                    else -> {}
                }
            }
        }.addToComposite(disposables)

        showReadyPrompt()
        // Playback begins without waiting for a tap, while the ready prompt is shown during
        // preparation.
        prepareAndPlay(controller)
    }

    override fun onDestroy(controller: TestablePageFragment) {
        super.onDestroy(controller)
        // The player is released after the base cleanup.
        controller.player.release()
    }

    fun showPlayingPrompt() {
        panel.promptText = "正在播放"
        panel.buttonTag = QuestionSpeakablePanel.ControlState.pause
    }

    fun showReadyPrompt() {
        panel.evaluatorCount.visibility = View.GONE
        panel.resetToPrompt("点击按钮开始播放")
        panel.buttonTag = QuestionSpeakablePanel.ControlState.play
    }

    fun showPausedPrompt() {
        panel.promptText = "点击按钮继续播放"
        panel.buttonTag = QuestionSpeakablePanel.ControlState.play
    }

    fun observePlayer(controller: TestablePageFragment) {
        controller.player.timeUpdateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe({ seconds ->
            panel.setRecordingProgress(seconds, timeLimit)

            // With timeLimit 30.0, an update of 29.8 only moves the progress bar, while 30.2
            // advances the page.
            if (timeLimit <= seconds) {
                controller.advance()
            }
        }).addToComposite(disposables)

        // Unlike the time updates, this subscription has no observeOn, so its handlers run on the
        // thread that emits.
        controller.player.eventSubject.subscribe({ state ->
            when (state) {
                AudioPlayerState.PLAYING -> showPlayingPrompt()
                AudioPlayerState.PAUSED -> showPausedPrompt()
                AudioPlayerState.ENDED -> controller.advance()
                else -> {}
            }
        }, { error ->
            controller.baseActivity().showError(error)

            showReadyPrompt()
        }).addToComposite(disposables)
    }

    fun prepareAndPlay(controller: TestablePageFragment) {
        // Releasing first discards any earlier preparation before a new one starts. Each
        // successful call adds another pair of observer subscriptions to disposables.
        controller.player.release()

        panel.evaluatorControlButton.isEnabled = false
        // doFinally re-enables the button whether preparation succeeds or fails.
        controller.player.prepare(controller.baseActivity(), Uri.parse(url)).doFinally {
            panel.evaluatorControlButton.isEnabled = true
        }.subscribe({
            // Observing before play lets the PLAYING event set the playing prompt.
            observePlayer(controller)
            controller.player.play()
        }, { error ->
            controller.baseActivity().showError(error)

            showReadyPrompt()
        }).addToComposite(disposables)
    }
}
