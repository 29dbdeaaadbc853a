/*
 * Drives the waiting phase before a spoken answer: applying the theme stops audio, dims the
 * control, offers a start button and counts down the question's waiting time. Either the countdown
 * completing or a tap on the button switches the panel to recording and shows the question.
 */
package com.ll100.leaf.ui.common.testable

import android.view.View
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.CountdownTimer
import java.math.BigDecimal

class QuestionAnswerAction(private var entry: TestPaperEntry, val question: Question) : SpeakablePanelController() {
    override fun applyTheme(controller: TestablePageFragment) {
        super.applyTheme(controller)

        controller.audioPlayer.stop()

        panel.setPromptText("请准备答题")

        // dim the control button while waiting
        panel.evaluatorControlButton.alpha = 0.5f

        panel.showButton(panel.evaluatorRightButton, "开始答题")
        panel.buttonTag = QuestionSpeakablePanel.ControlState.waiting

        // A missing waiting time is treated as zero seconds.
        val duration = question.waitingTime ?: BigDecimal.ZERO
        CountdownTimer.countdownTicks(duration.toDouble())
            .subscribe( { ticker -> panel.showCountdown(ticker, duration) }, {}, {
                panel.buttonTag = QuestionSpeakablePanel.ControlState.record
                controller.showQuestion(question)
            }).addToComposite(disposables)

        controller.notifyEntrySelected(entry)

        panel.evaluatorRightButton.setOnClickListener {
            beginRecording(controller)
        }
    }

    override fun onPause(controller: TestablePageFragment) {
        super.onPause(controller)

        // Restores the alpha dimmed in applyTheme and hides the start button it showed.
        panel.evaluatorControlButton.alpha = 1f

        panel.evaluatorRightButton.visibility = View.GONE
    }

    /**
     * Lets the student skip the remaining countdown; the button is hidden so it no longer accepts
     * taps.
     */
    private fun beginRecording(controller: TestablePageFragment) {
        panel.evaluatorRightButton.visibility = View.GONE

        panel.buttonTag = QuestionSpeakablePanel.ControlState.record

        controller.showQuestion(question)
    }
}
