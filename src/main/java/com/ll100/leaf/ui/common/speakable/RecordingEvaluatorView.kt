/*
 * Runs the panel that plays back and uploads the learner's recordings once they are processed.
 * `setup` first disables the upload button and asks the host to process the recorded data. On
 * success, `setupControls` wires both buttons. On failure, only an error prompt is shown. The
 * right button's tag holds the player state and picks its action on each click. `startPlayback`
 * builds a player and subscribes to its streams, and those subscriptions set the tag and the
 * prompt.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import com.ll100.bang_talk.R
import com.ll100.leaf.model.PronunciationRecord
import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.functions.Consumer

class RecordingEvaluatorView : EvaluatorView {
    /**
     * Null until `startPlayback` runs. The pause and resume branches use `player!!` without a
     * check, because the tag only becomes PLAYING or PAUSED through events from a player that
     * `startPlayback` has already assigned.
     */
    private var player: SpeakablePlayer2? = null

    constructor(context: Context) : super(context)

    /**
     * Used with `IgnoreErrorConsumer` to subscribe to `loadRepeatText`, so the upload button
     * triggers the call but drops both its result and any failure.
     */
    private object IgnoreStringConsumer : Consumer<String> {
        override fun accept(value: String) {
            // intentionally ignore the result
        }
    }

    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            // intentionally ignore errors
        }
    }

    private fun showPausedState() {
        evaluatorRightButton.tag = AudioPlayerState.PAUSED
        evaluatorRightButton.text = "继续播放"
        evaluatorPrompt.text = "录音播放已暂停"
    }

    private fun showPlayingState() {
        evaluatorRightButton.tag = AudioPlayerState.PLAYING
        evaluatorRightButton.text = "暂停播放"
        evaluatorPrompt.text = "正在播放录音"
    }

    /**
     * The index is zero-based, so index 0 of three records shows "1/3".
     */
    private fun updateCounter(index: Int, items: List<PronunciationRecord>) {
        evaluatorCount.setText("${index + 1}/${items.size}")
    }

    /**
     * Puts the panel back in its ready state. Setting the tag to ENDED makes the next right-button
     * click start a new playback rather than resume.
     */
    private fun resetControls() {
        evaluatorPrompt.text = "上传跟读录音"
        evaluatorProgress.progress = 0
        evaluatorCount.setText("")
        evaluatorControlButton.isEnabled = true
        evaluatorRightButton.tag = AudioPlayerState.ENDED
        showText(evaluatorRightButton, "播放录音")
    }

    private fun showCombineError(message: String?) {
        evaluatorPrompt.text = "合成音频失败, 请重新开始跟读! (${message})"
    }

    /**
     * Only called after processing succeeds, and `resetControls` is what re-enables the upload
     * button that `setup` disabled.
     */
    private fun setupControls(viewModel: SpeakableHost, entries: List<PronunciationRecord>) {
        resetControls()
        bindClickAction(evaluatorControlButton) {
            viewModel.loadRepeatText(entries).subscribe(IgnoreStringConsumer, IgnoreErrorConsumer)
        }
        bindClickAction(evaluatorRightButton) {
            // The button tag holds the player state and decides the action: ENDED starts, PLAYING
            // pauses, PAUSED resumes.
            val mode = evaluatorRightButton.tag
            when {
                AudioPlayerState.ENDED == mode -> startPlayback(viewModel, entries)
                AudioPlayerState.PLAYING == mode -> player!!.pause()
                // stop() is the player's resume: EntryAudioPlayer plays on from the pause.
                AudioPlayerState.PAUSED == mode -> player!!.stop()
            }
        }
    }

    /**
     * Each call creates a new player for the cached record file. All three subscriptions are
     * attached before `start()`, so emissions that follow `start()` reach the UI.
     */
    fun startPlayback(viewModel: SpeakableHost, entries: List<PronunciationRecord>) {
        val fileUri = Uri.fromFile(viewModel.resultStore!!.cachedRecordFile)
        player = viewModel.playEntries(entries, fileUri)
        player!!.volumeSubject().subscribe({ volume ->
            val maximum: Double = player!!.duration!!
            evaluatorProgress.progress = (volume / maximum * 100).toInt()
        })
        // Emits the index of the record being played. An error or completion both return the panel
        // to its ready state.
        player!!.progressSubject().subscribe({ index ->
            updateCounter(index, entries)
        }, {
            resetControls()
        }) { resetControls() }
        // Maps player states onto the button tag and prompt. A stream error also resets the
        // controls.
        player!!.playerEvents().subscribe({ state ->
            if (state == AudioPlayerState.PLAYING) {
                showPlayingState()
            }
            if (state == AudioPlayerState.ENDED) {
                resetControls()
            }
            if (state == AudioPlayerState.PAUSED) {
                showPausedState()
            }
        }) { resetControls() }
        player!!.start()
    }

    /**
     * The upload button stays disabled until `processRecordedData` succeeds. On error, it stays
     * disabled and only the prompt changes.
     */
    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        evaluatorControlButton.isEnabled = false
        evaluatorControlButton.setImageResource(R.drawable.ic_arrow_up)
        showText(evaluatorLeftButton, "重新跟读")
        evaluatorPrompt.text = "正在处理音频请稍等..."
        viewModel.processRecordedData().subscribe({ entries ->
            setupControls(viewModel, entries)
        }) { error ->
            showCombineError(error.message)
        }
        // The left button stays active while processing runs, so the user can restart at any time.
        bindClickAction(evaluatorLeftButton) {
            viewModel.resetSpeakable()
        }
    }
}
