/*
 * Drives the speakable panel on a preview page. Playback is offered only when the container
 * activity has an answer sheet or revision items; otherwise the prompt says answering is
 * unavailable and the button is disabled. A tap switches the button to pause, prepares the
 * session, and then enters pending mode. On failure the button goes back to play and the error is
 * shown.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class PreviewTestable : SpeakablePanelController() {
    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        if (controller.containerActivity.answerSheet != null || !controller.containerActivity.revisionItems.isEmpty()) {
            panel.resetToPrompt("点击按钮开始播放")
            panel.buttonTag = QuestionSpeakablePanel.ControlState.play

            panel.actionButtonTap(QuestionSpeakablePanel.ControlState.play).subscribe {
                panel.buttonTag = QuestionSpeakablePanel.ControlState.pause

                // Both subscriptions go into disposables, so they end with this controller's
                // cleanup.
                controller.prepareSession().subscribe({
                    controller.startPendingMode()
                }, { error ->
                    panel.buttonTag = QuestionSpeakablePanel.ControlState.play
                    controller.baseActivity().showError(error)
                }).addToComposite(disposables)
            }.addToComposite(disposables)
        } else {
            panel.resetToPrompt("预览状态不可答题")
            panel.evaluatorControlButton.isEnabled = false
        }
    }

    override fun onDestroy(controller: TestablePageFragment) {
        super.onDestroy(controller)
        // The fragment's audio player is released after the base cleanup runs.
        controller.audioPlayer.release()
    }
}
