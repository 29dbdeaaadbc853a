/*
 * Plays the host's current item through a SpeakablePlayer and mirrors it in the panel. setup shows
 * the playing state and count, subscribes the progress bar and button look to the player's
 * streams, and wires the control button to pause or resume. It also adds a skip button that calls
 * finish, and starts the player last.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.AudioPlayerState
import io.reactivex.functions.Consumer

class PlainEvaluatorView(context: Context) : EvaluatorView(context, null) {
    private fun showPausedState() {
        evaluatorPrompt.setText("点击继续播放")
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.setTag(AudioPlayerState.PAUSED)
    }

    private fun showPlayingState() {
        evaluatorPrompt.setText("正在播放课文")
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.setTag(AudioPlayerState.PLAYING)
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        // Shows the playing state before any player event arrives.
        showPlayingState()
        showCount(viewModel)
        val player: SpeakablePlayer = viewModel.createItemPlayer(viewModel.playingIndex)
        player.progressStream().subscribe(object : Consumer<Int> {
            override fun accept(progress: Int) {
                evaluatorProgress.progress = progress
            }
        }, object : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                // A progress error resets the bar to empty.
                evaluatorProgress.progress = 0
            }
        })
        player.playingStream().subscribe(object : Consumer<Boolean> {
            override fun accept(playing: Boolean) {
                if (playing) {
                    showPlayingState()
                } else {
                    showPausedState()
                }
            }
        }, object : Consumer<Throwable> {
            override fun accept(e: Throwable) {
            }
        })
        evaluatorControlButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Any tag other than PLAYING, including null, makes the click resume.
                if (evaluatorControlButton.getTag() === AudioPlayerState.PLAYING) {
                    player.pause()
                } else {
                    player.resume()
                }
            }
        })
        showText(evaluatorRightButton, "跳过播放")
        evaluatorRightButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Skipping calls finish on the player instead of going through the pause or resume
                // path.
                player.finish()
            }
        })
        // Start comes after all subscriptions because progressStream is a PublishSubject, which
        // drops values emitted before anyone subscribes.
        player.start()
    }
}
