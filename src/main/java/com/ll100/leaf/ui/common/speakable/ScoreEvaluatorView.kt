/*
 * Grades a spoken score in three bands. Scores below `badLine` or `sosoLine` get their own prompt
 * and progress drawable here, and higher scores fall through to the parent's feedback. The left
 * button opens the listening panel only when the host allows speaking.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context

class ScoreEvaluatorView : ScoreReadView {
    constructor(context: Context) : super(context)

    /**
     * Checked in order. With `badLine` 60 and `sosoLine` 80, a score of 70 fails the first test
     * and passes the second, so it gets the so-so prompt.
     */
    override fun showScoreFeedback(score: Double, viewModel: SpeakableHost) {
        when {
            score < badLine!! -> {
                evaluatorPrompt.text = "朗读不合格! (${formatScore(score, viewModel)})"
                evaluatorProgress.progressDrawable = badDrawable
            }
            score < sosoLine!! -> {
                evaluatorPrompt.text = "读的马马虎虎! (${formatScore(score, viewModel)})"
                evaluatorProgress.progressDrawable = sosoDrawable
            }
            else -> super.showScoreFeedback(score, viewModel)
        }
    }

    override fun setup(viewModel: SpeakableHost) {
        super.setup(viewModel)
        bindClickAction(evaluatorLeftButton) {
            if (viewModel.isSpeakingEnabled()) {
                viewModel.showListeningPanel()
            }
        }
    }
}
