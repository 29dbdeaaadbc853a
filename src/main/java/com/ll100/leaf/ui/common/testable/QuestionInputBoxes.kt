/*
 * Splits one answer across several single-character EditText boxes. fillAnswer puts one character
 * of the saved answer into each box, and typing joins all boxes back into one string for
 * onUserInput, then moves focus to the next box or calls onReturn after the last box.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.EditText
import com.ll100.leaf.model.AnswerRecord

class QuestionInputBoxes(context: Context) : QuestionInputView(context) {

    override fun fillAnswer(editText: EditText, index: Int) {
        val record = presenter.userInputs[input.id] as AnswerRecord?
        val text = record?.answerText ?: ""
        val chars = text.toCharArray()
        // Example: with a saved answer "ab" and three boxes, box 0 shows "a", box 1 shows "b" and
        // box 2 stays empty.
        if (index < chars.size) {
            editText.setText("${chars[index]}")
        } else {
            editText.setText("")
        }
        editText.isCursorVisible = false
        editText.width = widthForSize("xxs")
    }

    override fun notifyUserInput(text: String, index: Int) {
        // A box that already holds a character gets two after a keystroke; only the newest
        // character is kept, and the cursor is placed after it.
        if(text.length > 1) {
           val currentEditText = getEditTexts()[index]
           currentEditText.setText("${text.last()}")
           currentEditText.setSelection(1)
            return
        }

        // A blank box adds a space, so each character keeps its place: boxes "a", empty, "c" give
        // "a c".
        val newAnswer = getEditTexts().joinToString(separator = "", transform = EditTextTextExtractor)
        onUserInput?.invoke(newAnswer)
        if(index+1 < getEditTexts().size) {
            getEditTexts()[index+1].requestFocus()
        } else {
            onReturn?.invoke()
        }
    }

    override fun inputText(text: String) {
        val currentEditText = getEditTexts().firstOrNull { it.hasFocus() } ?: return
        // With no focused box there is no box to fill.
        val index = getEditTexts().indexOf(currentEditText)
        getEditTexts()[index].setText(text)
        notifyUserInput(text, index)
    }

}
