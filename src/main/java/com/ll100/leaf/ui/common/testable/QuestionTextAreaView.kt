/*
 * Shows one free-text question as a horizontal row: a number label followed by a multi-line
 * EditText. The constructor lays out the row. bindQuestion then fills the label and the saved
 * answer from props and its controller. Every later edit is passed to onUserInput together with
 * the question's first input.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionInput2 as QuestionInput
import org.jetbrains.anko.dip

class QuestionTextAreaView(context: Context?, val props: QuestionProps) : LinearLayout(context) {
    /**
     * Called after every text change with the whole current text; while null, edits are dropped.
     */
    var onUserInput: ((QuestionInput, String) -> Unit)? = null

    lateinit var questionNoText: TextView
    lateinit var textArea: EditText

    init {
        // 给自己配置参数
        this.orientation = LinearLayout.HORIZONTAL
        this.removeAllViews()
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Side margins are 10dp converted to pixels, whereas the child margins and padding below
        // are raw pixel values.
        val lrMargin = this.context.dip(10)
        layoutParams.setMargins(lrMargin, 0, lrMargin, 0)
        this.layoutParams = layoutParams

        buildViews()
    }

    private fun buildViews() {
        // 添加序号和空白
        this.questionNoText = TextView(context)
        this.questionNoText.textSize = props.fontSize
        val noTextViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        noTextViewParams.setMargins(5, 0, 3, 0)
        this.questionNoText.layoutParams = noTextViewParams
        this.questionNoText.isFocusable = true
        this.questionNoText.isFocusableInTouchMode = true
        this.questionNoText.setTextColor(ContextCompat.getColor(context, R.color.testable_text_color))
        addView(this.questionNoText)

        // 添加输入框
        this.textArea = EditText(context)
        val textAreaParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textAreaParams.setMargins(5,5,5,5)
        this.textArea?.layoutParams = textAreaParams
        this.textArea?.gravity = Gravity.TOP
        this.textArea?.setPadding(5,5,5,5)
        this.textArea?.background =  ContextCompat.getDrawable(context, R.drawable.bg_question_textarea)
        this.textArea?.minLines = 5
        this.textArea?.isSingleLine = false
        addView(this.textArea)
    }

    fun bindQuestion() {
        val question = props.question
        val controller = props.controller!!
        // Requires props.controller to be set and the question to have at least one input, the
        // first being a QuestionInput2; otherwise the !! or the cast throws.
        val input = question.inputs[0] as QuestionInput
        if (question.formattedContent.isNotEmpty() || question.hideNo) {
            // 有formattedContent或者隐藏序号，就不显示序号和空白
        } else {
            // 添加序号和空白

            val text = SpannableStringBuilder(props.text + ".  ");
            if (question.manualCheck && props.preview) {
                val appendString = SpannableString("[批改] ");
                appendString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_secondary_color)), 0, appendString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.append(appendString)
            }

            questionNoText.text = text
        }

        // 添加输入框内容
        val answer = controller.findAnswer(input.id)
        // The answer is set before the watcher is added, so restoring the saved answer does not
        // reach onUserInput; a missing answer leaves the field empty.
        textArea.setText(answer?.answerText)
        // Each call to bindQuestion adds another watcher, so calling it twice reports every edit
        // twice.
        textArea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                val inputAnswer = editable.toString()
                onUserInput?.invoke(input, inputAnswer)
            }
        })
    }
}
