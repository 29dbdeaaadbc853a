/*
 * Overlays answer-input views on a block of question text inside a relative layout. setContent
 * stores a map from input index to text cursor and adds the text view. layoutInputs or
 * layoutAnswers then waits for the text layout, turns each cursor's start and end offsets into a
 * positioned overlay, and records it in inputGroupViews under the same index. dispatchEvent routes
 * incoming events by type to handlers that restyle, refill or reveal those overlays, so the
 * handlers can only find views after the posted layout step has run.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.Layout
import android.text.SpannableStringBuilder
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.Question

class TestableTextLayout(val env: Context, val props: QuestionProps, val userContext: TextPaddingState, val bridge: SummaryListener?): RelativeLayout(env) {
    /**
     * Filled only inside the posted layout blocks, keyed by the same indices as inputGroupMapping;
     * the handlers look entries up with !! and rely on every mapping key having a view here.
     */
    val inputGroupViews: MutableMap<Int, QuestionInputLayout> = HashMap()
    val textView = HighlightTextView(env, props)
    var inputGroupMapping: Map<Int, InputGroupCursor> = HashMap()
    /**
     * Records whether the warning color is applied, so onHighlightEvent repaints only when the
     * state flips.
     */
    var highlight = false

    init {
        val lp = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        lp.setMargins(0, 0, 0, 20)
        layoutParams = lp
    }

    /**
     * Maps a text range to an overlay's margins and width, where position is the start offset and
     * index is the end offset within layout.
     */
    private fun computeLayoutParams(layout: Layout, position: Int, index: Int): LayoutParams {
        val rect = Rect()
        val startLine = layout.getLineForOffset(position)
        layout.getLineBounds(startLine, rect)
        val startingRectTop = rect.top
        val startingPrimary = layout.getPrimaryHorizontal(position)
        val endingPrimary = layout.getPrimaryHorizontal(index)

        val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        val endLine = layout.getLineForOffset(index)
        // A range on one line keeps the start-line origin, so the width below is computed from
        // startingPrimary.
        if (endLine == startLine) {
            layoutParams.leftMargin = startingPrimary.toInt()
            layoutParams.topMargin = startingRectTop
        } else {
            // A range that wraps onto another line is placed at the start of its last line, with
            // its top aligned to that line.
            layoutParams.leftMargin = 0
            val endingRect = Rect()
            layout.getLineBounds(endLine, endingRect)
            layoutParams.topMargin = endingRect.top
        }
        // Width runs from the left margin to the end offset's x. Example: on one line, start x 40
        // and end x 120 give margin 40 and width 80; when wrapped, end x 60 on the next line gives
        // margin 0 and width 60.
        layoutParams.width = (endingPrimary - layoutParams.leftMargin).toInt()
        return layoutParams
    }

    /**
     * Answered shows the stored answer on the overlay; otherwise the overlay background is reset
     * and the whole text goes back to the normal color, replacing whatever color was set.
     */
    private fun updateInputView(answered: Boolean, inputGroupView: QuestionInputLayout, input: Question, userInput: Answer?) {
        if (answered) {
            inputGroupView.showAnswer(input, userInput)
        } else {
            inputGroupView.resetBackground()
            textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
            textView.invalidate()
        }
    }

    // 显示隐藏答案
    private fun onShowAnswers(it: ToggleState) {
        val question = props.question
        val answered = it.enabled
        val controller = props.controller!!

        // No overlays exist until a layout pass has run, so the toggle does nothing before then.
        if (inputGroupViews.isEmpty()) return
        for ((inputIndex, entry) in inputGroupMapping) {
            val questionInput = question.inputs[inputIndex]
            val inputGroupView = inputGroupViews[inputIndex]!!
            updateInputView(answered, inputGroupView, question, controller.findAnswer(questionInput.id))
            // Hiding also clears the filled text by passing an empty array.
            if (!answered) inputGroupView.fillAnswer(CharArray(0), question)
        }
    }

    fun onInputChanged(it: InputEventAdapter) {
        val question = props.question
        for ((inputIndex, entry) in inputGroupMapping) {
            val inputGroupView = inputGroupViews[inputIndex]!!
            val questionInput = question.inputs[inputIndex]
            // Only the overlay whose question input matches the event is refilled, from the
            // controller's current user input, or from an empty string when none is stored.
            if (it.input.id == questionInput.id) {
                val controller = props.controller!!
                val userInput = controller.userInputs[questionInput.id]
                val inputText = userInput?.answerText ?: ""
                inputGroupView.fillAnswer(inputText.toCharArray(), question)
            }
        }
    }

    fun onInputSelected(it: InputEventWrapper) {
        for ((inputIndex, entry) in inputGroupMapping) {
            val inputGroupView = inputGroupViews[inputIndex]!!
            if (it.input == inputGroupView.input) {
                // The bridge is notified half a second later through a handler on the calling
                // thread's looper.
                Handler().postDelayed({ inputGroupView.notifyBridge() }, 500)
            }
        }
    }

    /**
     * Highlights when the event id equals props.startTime and unhighlights for any other id.
     */
    fun onHighlightEvent(it: LongId) {
        if (it.value == props.startTime) {
            if (!highlight) {
                highlight = true
                textView.setTextColor(ContextCompat.getColor(env, R.color.warning))
                textView.invalidate()
            }
        } else {
            if (highlight) {
                highlight = false
                textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
                textView.invalidate()
            }
        }
    }

    /**
     * The checks are independent, so a value matching several types reaches each matching handler,
     * in this order.
     */
    fun dispatchEvent(value: Testable) {
        if (value is InputEventAdapter) onInputChanged(value)
        if (value is InputHolder) onInputAnswered(value)
        if (value is InputEventWrapper) onInputSelected(value)
        if (value is LongId) onHighlightEvent(value)
        if (value is ToggleState) onShowAnswers(value)
    }

    fun onInputAnswered(it: InputHolder) {
        for ((inputIndex, entry) in inputGroupMapping) {
            val questionInput = props.question.inputs[inputIndex]
            val inputGroupView = inputGroupViews[inputIndex]!!
            // The answered input gets the normal style, and every other overlay is reset.
            if (it.input.id == questionInput.id) {
                inputGroupView.applyNormalStyle()
            } else {
                inputGroupView.resetBackground()
            }
        }
    }

    /**
     * This runs in post because textView.layout only exists after the text view has been measured.
     * Like layoutAnswers, it adds no overlays if the layout is still null.
     */
    fun layoutInputs() {
        val question = props.question
        val inputs = question.inputs
        textView.post {
            val layout = textView.layout ?: return@post
            for ((inputIndex, entry) in inputGroupMapping) {
                val layoutParams = computeLayoutParams(layout, entry.position, entry.index)
                val input = inputs[inputIndex]
                val inputGroupView = QuestionInputLayout(env, entry, input, bridge, props)
                inputGroupView.layoutInputs(layout, layoutParams.leftMargin.toFloat())
                inputGroupViews[inputIndex] = inputGroupView
                // Overlays are added after the text view, so they draw above it.
                addView(inputGroupView, layoutParams)
            }
        }
    }

    /**
     * Must run before either layout call: it sets the mapping the posted blocks iterate and adds
     * the text view beneath the overlays that come later.
     */
    fun setContent(builder: SpannableStringBuilder, inputGroupCursors: Map<Int, InputGroupCursor>) {
        inputGroupMapping = inputGroupCursors
        textView.text = builder
        textView.setTextColor(props.endTime)
        addView(textView)
    }

    fun layoutAnswers() {
        val question = props.question
        val inputs = question.inputs
        textView.post {
            val layout = textView.layout ?: return@post
            for ((inputIndex, entry) in inputGroupMapping) {
                val layoutParams = computeLayoutParams(layout, entry.position, entry.index)
                val inputGroup = inputs[inputIndex]
                val inputGroupView = QuestionInputLayout(env, entry, inputGroup, bridge, props)
                inputGroupView.layoutInputs(layout, layoutParams.leftMargin.toFloat())
                inputGroupViews[inputIndex] = inputGroupView

                val controller = props.controller!!
                val userInput = controller.findAnswer(inputGroup.id)
                val answer = (userInput?.answerText ?: "")
                // Prefills the saved answer text, or empty text when no answer exists.
                inputGroupView.fillAnswer(answer.toCharArray(), question)
                // controller.expanded decides whether the answer is shown right away or the
                // overlay is reset.
                updateInputView(controller.expanded, inputGroupView, question, userInput)
                addView(inputGroupView, layoutParams)
            }
        }
    }
}
