/*
 * Sets up the panel for the recording step: shows the count and a microphone button that opens the
 * host's listening panel, plus a left button for the replay action.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import com.ll100.bang_talk.R

class RecordEvaluatorView(context: Context) : EvaluatorView(context, null) {
    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        showCount(viewModel)
        evaluatorPrompt.setText("点击话筒开始跟读录音")
        evaluatorControlButton.setImageResource(R.drawable.ic_recording_simple)
        // Captured once, so the left button always acts on the item shown at setup, even if
        // playingIndex changes later.
        val index = viewModel.playingIndex
        evaluatorControlButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                viewModel.showListeningPanel()
            }
        })
        showText(evaluatorLeftButton, "重听播放课文")
        bindClickAction(evaluatorLeftButton, fun () { // 重新播放
            viewModel.updateItemStatus(index, true)
        })
    }
}
