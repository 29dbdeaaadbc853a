/*
 * Shows one choice of a question: a label holding the option value, next to rich text rendered
 * from the option's formatted content. Both are recoloured by answer state. bind must run before
 * any mark method or onAnswerEvent, since it sets the lateinit props and textView. bind renders
 * each content node through a SpannableRenderer, with a shared NodeWalker tracking the current
 * node, and then appends the result to the option layout. onAnswerEvent looks up the saved answer
 * for the question's first input, compares its text with this option's label, and picks the wrong,
 * correct or neutral chosen style.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.model.QuestionInput2
import org.jetbrains.anko.dip

class OptionView(val env: Context) : LinearLayout(env) {
    val optionTextView: TextView
    lateinit var textView: HighlightTextView
    val optionValueLayout: LinearLayout
    lateinit var props: QuestionProps
    var onUserInput: ((QuestionInput2, String) -> Unit)? = null

    init {
        LayoutInflater.from(env).inflate(R.layout.content_question_option_item, this)
        optionTextView = findViewById<TextView>(R.id.option_value_text)!!
        optionValueLayout = findViewById<LinearLayout>(R.id.option_text_layout)!!
    }

    fun markCorrect() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_correct))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_correct)
        textView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_correct))
    }

    fun markWrong() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_wrong))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_wrong)
        textView.setTextColor(ContextCompat.getColor(env, R.color.question_stat_wrong))
    }

    fun markChosen() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.question_input_color))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg_trans)
        textView.setTextColor(ContextCompat.getColor(env, R.color.testable_text_color))
    }

    /**
     * Unlike the other mark methods, this changes only the label and leaves the rich text colour
     * as it was.
     */
    fun markUnchosen() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.white))
        optionTextView.setBackgroundResource(R.drawable.choosed_bg)
    }

    /**
     * Removes the label's background drawable entirely instead of swapping it for another one.
     */
    fun clearMark() {
        optionTextView.setTextColor(ContextCompat.getColor(env, R.color.black))
        optionTextView.background = null
        textView.setTextColor(ContextCompat.getColor(env, R.color.black))
    }

    /**
     * Only a ToggleState with enabled set has any effect; every other event leaves the marks
     * unchanged. An answer state that is neither wrong nor correct gets the neutral chosen style.
     */
    fun onAnswerEvent(event: Testable) {
        if (event is ToggleState) {
            // Assumes the question has at least one input, and only the first input is consulted.
            val questionInput = props.question.inputs[0]
            val userAnswer = props.controller!!.findAnswer(questionInput.id)
            val textContent = optionTextView.getText()
            if (event.enabled && userAnswer?.answerText == textContent) {
                if (userAnswer?.state == AnswerState.wrong) {
                    markWrong()
                } else if (userAnswer?.state == AnswerState.correct) {
                    markCorrect()
                } else {
                    markChosen()
                }
            }
        }
    }

    fun bind(option: FormattedText, props: QuestionProps) {
        optionTextView.text = option.value

        this.props = props
        this.textView = HighlightTextView(env, props)
        // The width is lowered on the props object itself, so the renderer and any later reader
        // see the value reduced by 50dp.
        props.width = props.width - context.dip(50)
        val walker = NodeWalker()
        walker.nodes = option.formattedContent
        val renderer = SpannableRenderer(props, env, textView, walker)
        // walker.index has to be set before each accept so that the renderer knows which entry of
        // walker.nodes it is handling.
        for ((i, textContent) in option.formattedContent.withIndex()) {
            walker.index = i
            textContent.accept(renderer)
        }
        textView.text = renderer.output
        optionTextView.textSize = props.fontSize
        this.optionValueLayout.addView(textView)
    }
}
