/*
 * Plays back a saved evaluation recording in the evaluator panel, using the control button's tag
 * (ENDED, PLAYING or PAUSED) as the only record of what the next click does. setup shows the ended
 * state. A click in that state calls preparePlayer, which asks the host for a player built from
 * the evaluation state's entries and audio URL, subscribes to its value, index, event and prepared
 * streams, and only then starts it. The stream callbacks drive the progress bar, the count text
 * and the button look, and any stream error falls back to the ended state.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import com.ll100.bang_talk.R
import com.ll100.leaf.model.PaperRecording as EvaluationState
import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.functions.Consumer

class AudioEvaluatorView(context: Context) : EvaluatorView(context, null) {
    /**
     * Null until the first click in the ended state; each later run of preparePlayer replaces it
     * with a new player.
     */
    private var player: SpeakablePlayer2? = null

    /**
     * Requires the host's evaluationState to be set, or the !! throws NullPointerException.
     */
    private fun audioUri(viewModel: SpeakableHost): Uri {
        val state: EvaluationState = viewModel.evaluationState!!
        return Uri.parse(state.audioUrl())
    }

    private fun preparePlayer(viewModel: SpeakableHost) {
        val audioUri = audioUri(viewModel)
        val state: EvaluationState = viewModel.evaluationState!!
        player = viewModel.playEntries(state.entries, audioUri)
        player!!.volumeSubject().subscribe(object : Consumer<Double> {
            override fun accept(t: Double) {
                // Divides each emitted value by the player's duration to get a percentage, e.g.
                // 3.0 of a 12.0 duration gives 25; duration must already be non-null here.
                val progress = (t / this@AudioEvaluatorView.player!!.duration!!) * 100
                evaluatorProgress.progress = progress.toInt()
            }
        })
        player!!.progressSubject().subscribe(object : Consumer<Int> {
            override fun accept(t: Int) {
                // The emitted index is zero-based, so with t = 0 and itemCount 5 the text is
                // "1/5".
                evaluatorCount.setText("${t + 1}/${viewModel.itemCount}")
            }
        })
        player!!.playerEvents().subscribe(object : Consumer<AudioPlayerState> {
            override fun accept(t: AudioPlayerState) {
                // Any other state leaves the view unchanged.
                if (t === AudioPlayerState.PLAYING) showPlayingState()
                if (t === AudioPlayerState.ENDED) showEndedState()
                if (t === AudioPlayerState.PAUSED) showPausedState()
            }
        }, object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                showEndedState()
            }
        })
        // Shows the first count before the index stream emits anything.
        evaluatorCount.setText("1/${viewModel.itemCount}")
        showPlayingState()
        // Clicks are blocked until preparedSubject emits or fails; both paths re-enable the
        // button, so it is not left disabled.
        evaluatorControlButton.setEnabled(false)
        player!!.preparedSubject().subscribe(object : Consumer<String> {
            override fun accept(t: String) {
                evaluatorControlButton.setEnabled(true)
            }
        }, object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                evaluatorControlButton.setEnabled(true)
                showEndedState()
            }
        })
        // Starts only after every subscription is in place.
        player!!.start()
    }

    private fun showEndedState() {
        // Resetting the tag to ENDED makes the next click build a fresh player.
        evaluatorProgress.progress = 0
        evaluatorPrompt.setText("点击按钮播放录音")
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.setTag(AudioPlayerState.ENDED)
        evaluatorCount.setText("")
    }

    private fun showPausedState() {
        // Progress and count are left as they are, so the position stays on screen while paused.
        evaluatorPrompt.setText("点击继续播放")
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.setTag(AudioPlayerState.PAUSED)
    }

    private fun showPlayingState() {
        // Makes the count visible again, since the ended state empties its text.
        evaluatorCount.setVisibility(VISIBLE)
        evaluatorPrompt.setText("正在播放录音")
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.setTag(AudioPlayerState.PLAYING)
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        showEndedState()
        bindClickAction(evaluatorControlButton, fun () {
            val state = evaluatorControlButton.tag
            if (AudioPlayerState.ENDED == state) {
                preparePlayer(viewModel)
            } else if (AudioPlayerState.PLAYING == state) {
                // The UI switches first, and the tag it sets is what the next click reads.
                showPausedState()
                player!!.pause()
            } else if (AudioPlayerState.PAUSED == state) {
                showPlayingState()
                // stop() is the player's resume: EntryAudioPlayer plays on from the pause.
                player!!.stop()
            }
        })
    }
}
