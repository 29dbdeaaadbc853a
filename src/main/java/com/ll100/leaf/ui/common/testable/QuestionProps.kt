/*
 * Holds the settings for drawing one question: ViewStyle's font, line and timing values, plus the
 * question, its number text, the answer controller and the preview and interactive flags.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question

class QuestionProps(
        fontSize: Float, lineCount: Int,
        val question: Question,
        var text: String?,
        val controller: AnswerInputManager?,
        startTime: Long, duration: Int,
        val preview: Boolean,
        private val interactive: Boolean,
        style: MutableList<String> = arrayListOf()
) : ViewStyle(fontSize, lineCount, startTime, duration, style) {
    override fun copy(): QuestionProps {
        return QuestionProps(fontSize, lineCount, question, text, controller, startTime, endTime, preview, interactive, style = style)
    }

    /**
     * Example: text "3" gives "3.  "; null is returned when the question hides its number or the
     * text is null or empty.
     */
    fun getLabel(): String? {
        return text.takeIf {
            !question.hideNo && !text.isNullOrEmpty()
        }?.let {
            "$it.  "
        }
    }
}
