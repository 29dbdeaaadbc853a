/*
 * Shows an in-progress recording for the host's current item. It takes a recording source from the
 * host, mirrors its progress into the bar and its volume into the visualizer, and switches to a
 * processing state when progress completes.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.view.View
import com.ll100.bang_talk.R

class RecordingView(context: Context) : EvaluatorView(context) {
    private fun showProcessing() {
        evaluatorPrompt.text = "正在处理音频数据..."
        evaluatorVisualizerView.reset()
        evaluatorRightButton.visibility = View.GONE
        evaluatorControlButton.setImageResource(R.drawable.ic_hourglass_half)
        evaluatorControlButton.isEnabled = false
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)

        showCount(viewModel)

        evaluatorPrompt.text = "正在录音"

        val scoreSource = viewModel.scoreItem(viewModel.playingIndex)

        // Errors are ignored here, so only completion moves the view to the processing state.
        scoreSource.progressSubject().subscribe({
            evaluatorProgress.progress = it
        }, {}, {
            showProcessing()
        })

        scoreSource.volumeSubject().subscribe {
            evaluatorVisualizerView.addAmplitude(it)
        }

        // hasNext() returns a nullable Boolean, and comparing it with true treats null like false.
        if (viewModel.hasNext() == true) {
            showText(evaluatorRightButton, "已读完, 下一句")
        } else {
            showText(evaluatorRightButton, "已读完")
        }
        evaluatorControlButton.setImageResource(R.drawable.ic_end_simple)

        // Both buttons only stop the source. The processing state then follows from the source
        // completing its progress, not from the tap.
        bindActionToViews(evaluatorControlButton, evaluatorRightButton) {
            scoreSource.stop()
        }
    }
}
