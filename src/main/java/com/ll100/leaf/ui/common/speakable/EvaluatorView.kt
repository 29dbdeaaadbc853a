/*
 * Base panel for the speakable evaluators. It inflates the shared layout into itself and exposes
 * its child views through getters. It also gives subclasses helpers to format a score, show the
 * item count, reveal a text view and bind click actions. Subclasses override setup, call super
 * first, then wire their own buttons.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_talk.R
import com.ll100.leaf.utils.ScoreFormatter
import io.reactivex.functions.Consumer
import java.math.BigDecimal

open class EvaluatorView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : RelativeLayout(context, attributeSet) {
    /**
     * Every getter calls findViewById on each access instead of caching, and throws if the id is
     * missing from the inflated layout.
     */
    val evaluatorProgress: ProgressBar
        get() = findViewById(R.id.repeat_text_monitor_progress)!!

    val evaluatorPrompt: TextView
        get() = findViewById(R.id.repeat_text_monitor_prompt)!!

    val evaluatorRightButton: Button
        get() = findViewById(R.id.repeat_text_monitor_right)!!

    val evaluatorLeftButton: Button
        get() = findViewById(R.id.repeat_text_monitor_left)!!

    val evaluatorControlButton: ImageButton
        get() = findViewById(R.id.repeat_text_monitor_control)!!

    val evaluatorVisualizerView: VisualizerView
        get() = findViewById(R.id.repeat_text_monitor_visualizer)!!

    val evaluatorCount: TextView
        get() = findViewById(R.id.repeat_text_monitor_count)!!

    init {
        // Attaches the layout to this view, which the getters need; the button line below depends
        // on it running first.
        LayoutInflater.from(context).inflate(R.layout.courseware_audio_evaluator_panel, this)

        evaluatorControlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun formatScore(score: Double, viewModel: SpeakableHost): String {
        // Rounds half up to two decimals before grading, e.g. 87.456 becomes 87.46.
        val realScore = BigDecimal(score).setScale(2, BigDecimal.ROUND_HALF_UP)
        val pair = ScoreFormatter.gradeFor(realScore, viewModel.scoreType)
        // The second part of the pair is appended only when it is non-null.
        return "评分：" + pair.first + (pair.second ?: "")
    }

    open fun setup(viewModel: SpeakableHost) {
    	// Resolves the theme's primary colour; the value is not applied yet
    	val value = TypedValue()
    	context.theme.resolveAttribute(com.stkouyu.R.attr.colorPrimary, value, true)
    }

    protected fun showCount(viewModel: SpeakableHost) {
        val index = viewModel.playingIndex
    	// playingIndex is zero-based: index 2 with 5 items shows "3/5".
    	var count = (index + 1).toString() + "/" + viewModel.itemCount
    	evaluatorCount.setText(count)
    }

    fun showText(textView: TextView, text: String) {
    	// Forces the view visible before setting its text.
    	textView.setVisibility(View.VISIBLE)
        textView.setText(text)
    }

    fun bindActionToViews(view1: View, view2: View, action: () -> Unit) {
        bindClickAction(view1, action)
        bindClickAction(view2, action)
    }

    fun bindClickAction(view: View, action: () -> Unit) {
        // Passing an error consumer keeps a click-stream error from reaching RxJava as an
        // unhandled error.
        RxView.clicks(view).subscribe(ActionConsumer(action), NoopErrorConsumer)
    }

    private object NoopErrorConsumer: Consumer<Throwable> {

        override fun accept(t: Throwable) {
        }
    }

    private class ActionConsumer(val action: () -> Unit) : Consumer<Any> {
        /**
         * The click value is ignored; only the action runs.
         */
        override fun accept(t: Any) {
            action()
        }
    }
}
