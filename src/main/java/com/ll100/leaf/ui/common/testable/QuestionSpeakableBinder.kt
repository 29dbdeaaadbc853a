/*
 * Applies the base theme, then sets the panel button to play and disables the evaluator button in
 * both cases; the prompt tells whether the question is already done (while testing) or can't be
 * answered in preview.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel

class QuestionSpeakableBinder : SpeakablePanelController() {

    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        panel.setButtonTag(QuestionSpeakablePanel.ControlState.play)
        if (controller.containerActivity.testing) {
            panel.resetToPrompt("该题目已完成")
            panel.evaluatorControlButton.isEnabled = false
        } else {
            panel.resetToPrompt("预览状态不可答题")
            panel.evaluatorControlButton.isEnabled = false
        }
    }
}
