/*
 * Extends EvaluatorView with a single tagged control button and helpers for each panel state.
 * Setting buttonTag also swaps the button's image, so the tag and the icon stay matched as long as
 * the tag is changed through the property. actionButtonTap maps each click to the tag current at
 * that moment and filters by the states a caller wants, which lets several controllers share one
 * button. The reset, countdown and recording helpers set the prompt, progress bar, count label,
 * waveform and side buttons together.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_talk.R
import io.reactivex.Observable
import java.math.BigDecimal

/**
 * The evaluator panel of a test-paper page with speaking questions. One control button serves
 * every step; its tag says what a tap on it means (play, pause, record, retry, or waiting while a
 * countdown runs), and the page's controllers listen for taps in the states they handle.
 */
class QuestionSpeakablePanel @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : EvaluatorView(context, attributeSet) {

    enum class ControlState(val imageId: Int) {
        play(R.drawable.audio_start_simple),
        pause(R.drawable.audio_pause_simple),
        record(R.drawable.ic_end_simple),
        retry(R.drawable.audio_resume_simple),
        waiting(R.drawable.ic_hourglass_half)
    }

    var buttonTag: ControlState = ControlState.play
        /**
         * JvmName renames the setter so it does not clash on the JVM with setButtonTag below.
         */
        @JvmName("applyButtonTag") set(value) {
            field = value
            evaluatorControlButton.setImageResource(value.imageId)
        }

    var promptText: String
        get() = evaluatorPrompt.text.toString()
        /**
         * The same rename is applied to the prompt setter, for setPromptText.
         */
        @JvmName("applyPromptText") set(value) {
            evaluatorPrompt.text = value
        }

    fun setButtonTag(state: ControlState) {
        buttonTag = state
    }

    fun setPromptText(text: String) {
        promptText = text
    }

    /**
     * Taps on the control button, given as the tag the button had when tapped; taps in other
     * states are left to other listeners.
     */
    fun actionButtonTap(vararg states: ControlState): Observable<ControlState> {
        // Example: with the tag at record, a caller asking for play and pause sees nothing from a
        // tap.
        return RxView.clicks(evaluatorControlButton)
            .map { buttonTag }
            .filter { states.contains(it) }
    }

    fun controlClicks(state: ControlState): Observable<ControlState> {
        return actionButtonTap(state)
    }

    /**
     * Back to a bare prompt: no progress, count, waveform or side buttons, and an enabled control
     * button.
     */
    fun resetToPrompt(text: String) {
        promptText = text
        evaluatorProgress.progress = 0
        evaluatorCount.visibility = View.GONE
        evaluatorVisualizerView.reset()
        evaluatorLeftButton.visibility = View.GONE
        evaluatorRightButton.visibility = View.GONE
        // The control button is made fully opaque and enabled, which undoes any dimming or
        // disabling left by an earlier state.
        evaluatorControlButton.alpha = 1f
        evaluatorControlButton.isEnabled = true
    }

    fun showButton(button: Button, text: String) {
        showText(button, text)
    }

    fun showLeftButton(text: String) {
        showButton(evaluatorLeftButton, text)
    }

    fun hideLeftButton() {
        evaluatorLeftButton.visibility = View.GONE
    }

    /**
     * Seconds left before answering starts; the bar fills as they run out.
     */
    fun showCountdown(ticker: Int, duration: BigDecimal) {
        showText(evaluatorCount, ticker.toString() + "s")
        // Example: ticker 3 of a duration of 10 puts the bar at 70 percent.
        setRecordingProgress(duration.toDouble() - ticker, duration.toDouble())
    }

    fun showRecording() {
        promptText = "正在录音"
        evaluatorCount.visibility = View.GONE
        evaluatorProgress.progress = 0
        evaluatorVisualizerView.reset()
        // Setting the tag also switches the icon to the recording image.
        buttonTag = ControlState.record
        evaluatorControlButton.isEnabled = true
    }

    /**
     * The bar shows elapsed of total in percent; a total of zero leaves it full.
     */
    fun setRecordingProgress(elapsed: Number, total: Number) {
        val totalValue = total.toDouble()
        // Example: 2.5 of 10 gives 25; toInt truncates, so 9.99 of 10 gives 99.
        evaluatorProgress.progress = if (totalValue > 0) (elapsed.toDouble() / totalValue * 100).toInt() else 100
    }

    fun feedAmplitude(amplitude: Double) {
        evaluatorVisualizerView.addAmplitude(amplitude)
    }
}
