/*
 * A single helper that gives a view focus and asks the input method manager to show the keyboard
 * for it.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

  /**
   * Focuses the view and opens the soft keyboard for it.
   */
  fun showKeyboard(view: View) {
    view.requestFocus()
    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The keyboard is requested for this view, which is why the view takes focus first.
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
  }
}
