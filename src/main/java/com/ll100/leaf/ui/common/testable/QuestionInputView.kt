/*
 * Row of text and fill-in fields for one QuestionInput2. bind stores the input, the
 * AnswerInputManager and the read-only flag, then renderContent walks the content, adding a
 * TextView for each TextNode and an EditText for each SimpleText. Each field is prefilled from
 * presenter.userInputs, and later edits reach onUserInput through an InputTextWatcher tagged with
 * the field's position. Done or Next on the keyboard, or filling the last field through inputText,
 * fires onReturn.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_talk.R
import com.ll100.leaf.model.QuestionInput2
import com.ll100.leaf.model.SimpleText
import com.ll100.leaf.model.TextElement
import com.ll100.leaf.model.TextNode
import com.ll100.leaf.utils.DimensionUtils
import com.ll100.leaf.utils.KeyboardUtils
import com.ll100.leaf.utils.TypefaceLoader

open class QuestionInputView(context: Context) : LinearLayout(context) {
  /**
   * The base notifyUserInput passes only the text here, not which field changed.
   */
  var onUserInput: ((content: String) -> Unit)? = null
  var onReturn: (() -> Unit)? = null

  lateinit var input: QuestionInput2
  val editTexts: MutableList<EditText> = ArrayList()
  /**
   * The property getter already has the JVM name getEditTexts, so this function needs another JVM
   * name to avoid a signature clash.
   */
  @JvmName("editTextList") fun getEditTexts() = editTexts
  lateinit var presenter: AnswerInputManager
  var readOnly: Boolean = false

  init {
    setPadding(10, 10, 10, 10)
    setBackgroundColor(ContextCompat.getColor(context, R.color.user_divider_gray))
    layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        1f
    )
    orientation = LinearLayout.HORIZONTAL
  }

  /**
   * Width is a share of the screen width: on a 1080 px screen "m" gives 432 and "full" gives 972;
   * null or unknown sizes fall back to the "s" share, 216.
   */
  fun widthForSize(size: String?): Int {
    val minSize = DimensionUtils.screenWidth(context)

    return when (size?.toLowerCase()) {
      "xxs" -> (minSize * 0.09).toInt()
      "s" -> (minSize * 0.2).toInt()
      "m" -> (minSize * 0.4).toInt()
      "l" -> (minSize * 0.5).toInt()
      "g" -> (minSize * 0.7).toInt()
      "full" -> (minSize * 0.9).toInt()
      else -> (minSize * 0.2).toInt()
    }
  }

  open fun notifyUserInput(text: String, index: Int) {
    onUserInput?.invoke(text)
  }

  open fun fillAnswer(editText: EditText, index: Int) {
    val userInput = presenter.userInputs[input.id]
    editText.setText(userInput?.answerText)
    editText.width = widthForSize(input.size)
  }

  fun renderContent(content: List<TextElement>, imeOptions: Int) {
    // The fold value is the index of the last field created, starting at -1; for [TextNode,
    // SimpleText, TextNode, SimpleText] the fields get indices 0 and 1, matching their order in
    // editTexts.
    content.foldIndexed(-1) { index, inputIndex, tag ->
      if (tag is TextNode) {
        val textView = TextView(context)
        textView.text = tag.content
        textView.textSize = 17f
        addView(textView)
      }

      if (tag is SimpleText) {
        val newInputIndex = inputIndex + 1

        // input
        val editText = EditText(context)
        editText.includeFontPadding = false
        // Filling runs before the text watcher is attached, so the prefilled answer is not
        // reported back as user input.
        fillAnswer(editText, newInputIndex)
        editText.background = ContextCompat.getDrawable(context, R.drawable.edittext_question_char_input)
        editText.maxLines = 1
        val params = RelativeLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT
        )
        params.setMargins(10, 0, 10, 0)
        editText.layoutParams = params
        editText.gravity = Gravity.CENTER

        // inputType is assigned several times; the keyboard branch replaces this value, and the
        // read-only check below runs last so TYPE_NULL wins.
        editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        editText.imeOptions = imeOptions

        if (input.keyboard == "number_pad") {
          editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else if (input.keyboard == "ascii") {
          editText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
        } else {
          editText.inputType = InputType.TYPE_CLASS_TEXT
        }

        editText.addTextChangedListener(InputTextWatcher(newInputIndex, this))
        editText.setOnEditorActionListener { v, actionId, event ->
          if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            onReturn?.invoke()
          }

          // Returning false leaves the default editor action handling in place.
          false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          editText.setTypeface(TypefaceLoader.instance.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", this.context))
        }


        editTexts.add(editText)
        if (readOnly) {
          editText.inputType = InputType.TYPE_NULL
        }

        addView(editText)

        return@foldIndexed newInputIndex
      }


      return@foldIndexed inputIndex
    }
  }

  open fun inputText(text: String) {
    val editText = editTexts.find { it.hasFocus() } ?: return

    // With no focused field there is no field to fill.
    val index = editTexts.indexOf(editText)
    editTexts[index].setText(text)
    notifyUserInput(text, index)

    // Only the last field triggers onReturn; earlier fields just take the text.
    if (index < editTexts.size - 1) {
      return
    }

    onReturn?.invoke()
  }

  fun bind(input: QuestionInput2, content: List<TextElement>, presenter: AnswerInputManager, imeOptions: Int, readOnly: Boolean) {
    this.presenter = presenter
    this.input = input
    this.readOnly = readOnly

    // presenter and input must be set first because fillAnswer reads them during rendering.
    renderContent(content, imeOptions)
    // first() throws NoSuchElementException when the content holds no SimpleText, so the content
    // needs at least one field.
    val first = editTexts.first()
    if (readOnly) {
      first.requestFocus()
    } else {
      KeyboardUtils.showKeyboard(first)
    }
  }

  class InputTextWatcher(val index: Int, val view: QuestionInputView) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
      val text = s.toString()
      view.notifyUserInput(text, index)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
  }
}
