/*
 * Inflates an answer-cell layout into itself, centres its content and keeps the marquee text view
 * out of focus; setAnswer replaces the shown text and, on Lollipop or later, also applies a font
 * from TypefaceLoader.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_talk.R
import com.ll100.leaf.ui.common.widget.MarqueeTextView
import com.ll100.leaf.utils.TypefaceLoader
import viewbinding.bindView

class AnswerInputView(context: Context?) : LinearLayout(context) {
    val answerTextView: MarqueeTextView by bindView(R.id.input_answer_text)
    val answerBlankView: View by bindView(R.id.input_answer_blank)

    /**
     * Inflation has to come before the answerTextView access below, because the bound views are
     * found among the children it adds.
     */
    init {
        gravity = Gravity.CENTER
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.bg_input_view, this)
        answerTextView.isFocusable = false
    }

    fun setAnswer(answerString: String?) {
        answerTextView.text = answerString
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            answerTextView.typeface = TypefaceLoader.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", this.context)
        }
    }


}
