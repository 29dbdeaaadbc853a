/*
 * Shows a ready state with a start button and the item count. A tap switches to a playing state
 * while the host plays the text. The host's Boolean result then either starts item 0 or returns
 * the view to ready.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_talk.R

class PlaybackView(context: Context) : EvaluatorView(context) {
    private fun showReady() {
        evaluatorPrompt.text = "点击按钮开始作业"
        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
        evaluatorControlButton.isEnabled = true
    }

    private fun showPlaying() {
        evaluatorPrompt.text = "正在播放课文"
        evaluatorControlButton.setImageResource(R.drawable.audio_pause_simple)
        evaluatorControlButton.isEnabled = false
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        evaluatorCount.text = "1/${viewModel.itemCount}"

        showReady()

        // A tap plays the text; the result decides whether the first item starts
        RxView.clicks(evaluatorControlButton).flatMap {
            showPlaying()
            viewModel.observeTesting()
        }.subscribe {
            if (it) {
                viewModel.updateItemStatus(0, recorded = false)
            } else {
                showReady()
            }
        }
    }
}
