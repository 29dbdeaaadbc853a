/*
 * Shows error messages as a bulleted list in one text view, and hides that view when there is
 * nothing to show.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_talk.R
import viewbinding.bindView

class ErrorMessageView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
  val errorMessageTextView by bindView<TextView>(R.id.publish_error_message)

  init {
    LayoutInflater.from(context).inflate(R.layout.layout_error_message, this)
  }

  fun showMessages(messages: List<String>) {
    // Each message becomes its own line with a bullet prefix, so ["a", "b"] becomes " • a\n • b".
    val errorMessage = messages.joinToString("\n") { " • $it" }
    // Only an empty list joins to a blank string and hides the view; any message at all adds a
    // bullet, so the text is never blank then.
    if (!errorMessage.isBlank()) {
      errorMessageTextView.visibility = View.VISIBLE
      errorMessageTextView.text = errorMessage
    } else {
      errorMessageTextView.visibility = View.GONE
    }
  }
}
