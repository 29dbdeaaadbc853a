/*
 * Shows the score of the item just read, using a graded message and a coloured progress bar. It
 * then offers three actions: go to the next item, preview the results after the last item, or
 * re-read the current one. Subclasses may override showScoreFeedback to change the grading.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import java.util.Locale

open class ScoreReadView(context: Context) : EvaluatorView(context) {
    /**
     * The thresholds are mutable and nullable, and showScoreFeedback force-unwraps them, so
     * setting either to null makes scoring throw.
     */
    internal var badDrawable: Drawable?
    internal var sosoDrawable: Drawable?
    internal var sosoLine: Double? = 70.0
    internal var badLine: Double? = 60.0

    init {
        badDrawable = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_bad)
        sosoDrawable = ContextCompat.getDrawable(context, R.drawable.repeat_text_monitor_progress_poor)
    }

    /**
     * Sorts the score into bands: below 60 is bad, 60 up to 70 is so-so, 70 up to 90 is good, and
     * 90 or more is best. The good and best bands keep the bar's existing drawable. For example,
     * 69.9 is so-so and 70 is good.
     */
    protected open fun showScoreFeedback(score: Double, viewModel: SpeakableHost) {
        if (score < badLine!!) {
            evaluatorPrompt.text = "此句跟读不合格, 请重新跟读! (${formatScore(score, viewModel)})"
            evaluatorProgress.progressDrawable = badDrawable
        } else if (score < sosoLine!!) {
            evaluatorPrompt.text = "读的马马虎虎, 建议重新跟读! (${formatScore(score, viewModel)})"
            evaluatorProgress.progressDrawable = sosoDrawable
        } else if (score < 90) {
            evaluatorPrompt.text = "读得不错, 再接再厉! (${formatScore(score, viewModel)})"
        } else {
            evaluatorPrompt.text = "读得太棒了! (${formatScore(score, viewModel)})"
        }
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)

        showCount(viewModel)
        evaluatorProgress.progress = 100
        evaluatorControlButton.setImageResource(R.drawable.repeat_text_monitor_next_selector)

        val playingIndex = viewModel.playingIndex
        evaluatorCount.text = "${playingIndex + 1}/${viewModel.itemCount}"

        val result = viewModel.resultStore!!
        var scoreText = String.format(Locale.US, "%.1f", result.getItemScore(playingIndex)).removeSuffix(".0")
        showScoreFeedback(scoreText.toDouble(), viewModel)

        if (viewModel.hasNext()!!) {
            showText(evaluatorRightButton, "开始下一句")
        } else {
            showText(evaluatorRightButton, "预览成绩")
        }
        // Both buttons share one action: advance to the next item unrecorded, or show the ready
        // panel after the last item.
        bindActionToViews(evaluatorRightButton, evaluatorControlButton) {
            if (viewModel.hasNext()!!) {
                viewModel.updateItemStatus(playingIndex + 1, recorded = false)
            } else {
                viewModel.showReadyPanel()
            }
        }
        showText(evaluatorLeftButton, "重读本句")
        bindClickAction(evaluatorLeftButton) {
            // When speaking is disabled, the re-read tap does nothing.
            if (viewModel.isSpeakingEnabled()) {
                viewModel.showIdlePanel()
            }
        }
    }
}
