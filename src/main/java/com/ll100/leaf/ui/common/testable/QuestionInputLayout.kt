/*
 * Lays answer cells over already laid-out question text for one input group. layoutInputs creates
 * one AnswerInputView for each serial in the group's input mapping, places it at that text
 * offset's horizontal position and line, and records it in inputViews. showAnswer picks a wrong,
 * correct or neutral style from the answer's state, then fills the cells. Input questions put the
 * whole text into every cell; char questions put one character into each serial. layoutInputs must
 * run before any method that reads inputViews, because that lateinit map is assigned only there.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model2.QuestionType

class QuestionInputLayout(context: Context?, val inputGroup: InputGroupCursor, val input: QuestionInput2, val bridge: SummaryListener?, val props: QuestionProps): RelativeLayout(context) {
    /**
     * Keys are serials from inputGroup.inputMapping; for char questions the serial is also the
     * index into the answer's characters.
     */
    lateinit var inputViews: MutableMap<Int, AnswerInputView>


    /**
     * init Background
     * */
    fun resetBackground() {
        this.background = null
        for ((key, view) in inputViews) {
            view.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.testable_text_color))
        }
    }

    /**
     * layout inputs
     * */
    fun layoutInputs(layout: Layout, baseLeftMargin: Float) {
        // This builds a new map on each call, so the style and fill methods reach only the views
        // created by the latest call.
        inputViews = hashMapOf()
        for ((serial, answerMapping) in inputGroup.inputMapping) {
            val inputElement = AnswerInputView(context)
            val rect = Rect()

            // answerMapping.first is a character offset in the text layout and
            // answerMapping.second is the cell width in pixels.
            val line = layout.getLineForOffset(answerMapping.first)
            layout.getLineBounds(line, rect)
            val primaryHorizontal = layout.getPrimaryHorizontal(answerMapping.first)
            val inputLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // For example, an offset at x=240 with baseLeftMargin 40 gives a left margin of 200.
            inputLayoutParams.leftMargin = (primaryHorizontal - baseLeftMargin).toInt()
            // This layout is placed at the top of the line its group ends on, so the margin is
            // taken from that line's top, e.g. 0 for an input on that same line.
            inputLayoutParams.topMargin = rect.top - layout.getLineTop(layout.getLineForOffset(inputGroup.index))
            inputLayoutParams.width = answerMapping.second
            inputViews[serial] = inputElement
            this.addView(inputElement, inputLayoutParams)
        }

        // props.controller must be set by now, or the !! throws.
        val controller = props.controller!!
        // The click listener that reports to the bridge is attached only while the controller is
        // not ready.
        if (!controller.isReady) {
            setOnClickListener {
                notifyBridge()
            }
        }
    }


    fun notifyBridge() {
        // With no bridge this does nothing; otherwise it passes the input and the group element's
        // children.
        if (bridge!= null) {
            bridge!!.onSummaryLoaded(input, inputGroup.inputGroupElement.children)
        }
    }

    fun applyNormalStyle() {
        this.background = ContextCompat.getDrawable(context, R.drawable.bg_user_input)
        // 50 out of 255, so the drawable shows faintly.
        this.background.alpha = 50
    }

    fun applyCorrectStyle() {
        this.background = ContextCompat.getDrawable(context, R.drawable.bg_user_input_right)
        for ((key, inputs) in inputViews) {
            inputs.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_correct))
            inputs.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_correct))
        }
        this.background.alpha = 50

    }

    fun showAnswer(question: Question, answer: Answer?) {
        // A null answer, or one in any other state, falls back to the neutral look.
        if (answer?.state == AnswerState.wrong) {
            applyWrongStyle()
        } else if (answer?.state == AnswerState.correct) {
            applyCorrectStyle()
        } else {
            resetBackground()
        }

        // A missing answer or missing answer text fills the cells with empty text.
        fillAnswer(answer?.answerText?.toCharArray() ?: "".toCharArray(), question)
    }

    fun applyWrongStyle() {
        this.background = ContextCompat.getDrawable(context, R.drawable.bg_user_input_wrong)
        for ((key, inputs) in inputViews) {
            inputs.answerBlankView.setBackgroundColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
            inputs.answerTextView.setTextColor(ContextCompat.getColor(context, R.color.question_stat_wrong))
        }
        this.background.alpha = 50
    }



    fun fillAnswer(ans: CharArray, question: Question) {
        // Question types other than input and char leave the cells as they are.
        if (question.type == QuestionType.input) {
            for ((index, answerInputView) in inputViews) {
                (answerInputView as AnswerInputView).setAnswer(String(ans))
            }
        } else if (question.type == QuestionType.char) {
            for ((index, answerInputView) in inputViews) {
                val answerView = answerInputView as AnswerInputView
                // A serial at or past the answer length gets empty text; for answer "ab", serial 1
                // gets "b" and serial 2 gets "".
                if (index < ans.size) {
                    val ansChar: String = ans[index].toString()
                    answerView.setAnswer(ansChar)
                } else {
                    answerView.setAnswer("")
                }
            }
        }

    }
}
